/*
 * Translates the HZSQL_ pseudo-functions in an SQL string into one database's syntax, taking each
 * function's text from the subclass's getKey() array. Each deal_ method handles a single
 * pseudo-function in one of three ways: it renames it, swaps in a whole expression, or parses the
 * call's arguments and places them into a template whose HZSQL_TMP_ placeholders mark where they
 * go. Argument parsing respects nested parentheses and quotes, so calls can contain other calls.
 * The protected helpers find the UNION, ORDER BY and FROM keywords and SELECT DISTINCT, for use by
 * subclasses.
 */
package com.evtetec.db.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据库方言的基类：按getKey()中各数据库的函数定义翻译HZSQL_伪函数。
 * getKey()的顺序：[0]串联 [1]系统当前时间 [2]日期 [3]时间 [4]取子串函数 [5]加N个月
 * [6]子串位置 [7]长度函数 [8]替换 [9]年月 [10]年 [11]日期时间
 */
public abstract class AbstractSQLDiaect implements SQLDiaect {

	/**
	 * Placeholder names in argument order: the call's first argument fills the first name, and so
	 * on. A template may use any subset of them.
	 */
	private static final String[] PARA = { "HZSQL_TMP_PARA" };
	private static final String[] PARA_ADDMONTH = { "HZSQL_TMP_PARA_DATE", "HZSQL_TMP_PARA_NO" };
	private static final String[] PARA_INSTR = { "HZSQL_TMP_PARA_STR", "HZSQL_TMP_PARA_SUBSTR", "HZSQL_TMP_PARA_NO" };
	private static final String[] PARA_REPLACE = { "HZSQL_TMP_SOURCE_STR", "HZSQL_TMP_SEARCH_STR", "HZSQL_TMP_REPLACEMENT_STR" };

	/** 占位符（连同其前面的逗号） */
	private static final Pattern PLACEHOLDER = Pattern.compile("(,\\s*)?(HZSQL_TMP_[A-Z_]+)");

	/**
	 * The array must have at least 12 entries, in the order given in the class comment, or the
	 * deal_ methods fail with ArrayIndexOutOfBoundsException.
	 */
	protected abstract String[] getKey();

	public String[] getDBMSFunction() {
		return getKey();
	}

	/**
	 * Returns the SQL unchanged.
	 */
	public String deal_null(String sql) {
		return sql;
	}

	public String deal_HZSQL_CONCAT(String sql) {
		// Joins the arguments with getKey()[0] inside parentheses. With separator S,
		// HZSQL_CONCAT(NAME, '!') becomes "(NAME S '!')".
		return replaceFunction(sql, HZSQL_CONCAT, args -> "(" + String.join(getKey()[0], args) + ")");
	}

	public String deal_HZSQL_GETSYSDATE(String sql) {
		// Matches the name as a whole word, with or without an empty pair of parentheses, so both
		// HZSQL_GETSYSDATE and HZSQL_GETSYSDATE() become getKey()[1].
		return Pattern.compile("\\b" + HZSQL_GETSYSDATE + "\\b(\\s*\\(\\s*\\))?").matcher(sql)
				.replaceAll(Matcher.quoteReplacement(getKey()[1]));
	}

	public String deal_HZSQL_GETDATE(String sql) {
		return replaceFunction(sql, HZSQL_GETDATE, 2, PARA);
	}

	public String deal_HZSQL_GETTIME(String sql) {
		return replaceFunction(sql, HZSQL_GETTIME, 3, PARA);
	}

	public String deal_HZSQL_SUBSTR(String sql) {
		// Only the name is replaced and the arguments stay as written, so HZSQL_SUBSTR(NAME, 1, 2)
		// becomes getKey()[4](NAME, 1, 2).
		return replaceName(sql, HZSQL_SUBSTR, getKey()[4]);
	}

	public String deal_HZSQL_ADDMONTH(String sql) {
		return replaceFunction(sql, HZSQL_ADDMONTH, 5, PARA_ADDMONTH);
	}

	public String deal_HZSQL_INSTR(String sql) {
		return replaceFunction(sql, HZSQL_INSTR, 6, PARA_INSTR);
	}

	public String deal_HZSQL_LENGTH(String sql) {
		return replaceName(sql, HZSQL_LENGTH, getKey()[7]);
	}

	public String deal_HZSQL_REPLACE(String sql) {
		return replaceFunction(sql, HZSQL_REPLACE, 8, PARA_REPLACE);
	}

	public String deal_HZSQL_GETYM(String sql) {
		return replaceFunction(sql, HZSQL_GETYM, 9, PARA);
	}

	public String deal_HZSQL_GETYEAR(String sql) {
		return replaceFunction(sql, HZSQL_GETYEAR, 10, PARA);
	}

	public String deal_HZSQL_GETDATETIME(String sql) {
		return replaceFunction(sql, HZSQL_GETDATETIME, 11, PARA);
	}

	/**
	 * 返回SQL语句中第一个UNION关键字的位置，没有时返回-1
	 */
	protected int getUnionFirstIndex(String strSQL) {
		// Case-insensitive, whole-word search, so a name such as UNIONS does not match.
		Matcher matcher = Pattern.compile("\\bUNION\\b", Pattern.CASE_INSENSITIVE).matcher(strSQL);
		return matcher.find() ? matcher.start() : -1;
	}

	/**
	 * 返回SQL语句中排序关键字（ORDER BY）的最后一个匹配位置，没有匹配时返回-1
	 */
	protected int getOrderByLastIndex(String strSQL) {
		// Both alternatives are anchored at the end of the string and allow only word characters,
		// dots, commas, asterisks, question marks and whitespace after ORDER BY. "select ... order
		// by ID" yields the position of "order", while an ORDER BY containing parentheses or
		// quotes yields -1.
		String reg2 = "\\bORDER\\s+BY\\s*+[\\w.,*?\\s]+(DESC|ASC)\\s*$|\\bORDER\\s+BY\\s+[\\w.,*?\\s]+$";
		Matcher mOrderNo = Pattern.compile(reg2, Pattern.CASE_INSENSITIVE).matcher(strSQL);
		int indexOrderNo = -1;
		// Keeps the start of the last match, so the trailing ORDER BY is found rather than an
		// earlier one.
		while (mOrderNo.find()) {
			indexOrderNo = mOrderNo.start();
		}
		return indexOrderNo;
	}

	/**
	 * 返回查询SQL中FROM的第一个关键字（整词）出现位置
	 */
	protected int getFromFirstIndex(String strSQL) {
		// Whole-word search, so a column alias such as VALID_FROM is skipped, because the
		// underscore gives no word boundary before FROM.
		Matcher matcher = Pattern.compile("\\bFROM\\b", Pattern.CASE_INSENSITIVE).matcher(strSQL);
		return matcher.find() ? matcher.start() : -1;
	}

	/**
	 * 判断查询SQL是否以SELECT DISTINCT开头
	 */
	protected boolean isSelectDistinct(String strSQL) {
		// Allows leading whitespace and any letter case; a DISTINCT that appears later in the
		// statement does not count.
		return Pattern.compile("^\\s*SELECT\\s+DISTINCT\\b", Pattern.CASE_INSENSITIVE).matcher(strSQL).find();
	}

	/**
	 * 把伪函数名（整词）替换为数据库的函数名
	 */
	private String replaceName(String sql, String name, String function) {
		return sql.replaceAll("\\b" + name + "\\b", Matcher.quoteReplacement(function));
	}

	/**
	 * 用getKey()[keyIndex]翻译伪函数：调用的参数依次填入placeholders；函数定义中没有的占位符对应的参数被舍弃
	 */
	private String replaceFunction(String sql, String name, int keyIndex, String[] placeholders) {
		// Each placeholder in the template is replaced by the matching argument, together with the
		// comma and whitespace before it. With template F(HZSQL_TMP_PARA_DATE, HZSQL_TMP_PARA_NO)
		// and arguments [BORN, 1] the result is F(BORN, 1). With only [BORN], the second
		// placeholder and its comma are dropped, giving F(BORN). A placeholder name not in the
		// list is removed.
		final List<String> names = Arrays.asList(placeholders);
		final String function = getKey()[keyIndex];
		return replaceFunction(sql, name, args -> {
			Matcher matcher = PLACEHOLDER.matcher(function);
			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {
				int i = names.indexOf(matcher.group(2));
				String value = i >= 0 && i < args.size()
						? (matcher.group(1) == null ? "" : matcher.group(1)) + args.get(i) : "";
				matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
			}
			matcher.appendTail(sb);
			return sb.toString();
		});
	}

	/**
	 * 把SQL中每个“name(参数, ...)”调用替换为translator按参数列表生成的文本（由外向内）
	 */
	private String replaceFunction(String sql, String name, Function<List<String>, String> translator) {
		Pattern pattern = Pattern.compile("\\b" + name + "\\b\\s*\\(");
		Matcher matcher = pattern.matcher(sql);
		int from = 0;
		// After each replacement the search starts again at the same position in the new string,
		// so same-name calls left inside the arguments are translated next, outer ones first. With
		// separator S, HZSQL_CONCAT(a, HZSQL_CONCAT(b, c)) becomes (a S HZSQL_CONCAT(b, c)) and
		// then (a S (b S c)).
		while (matcher.find(from)) {
			List<String> args = new ArrayList<String>();
			int end = splitArguments(sql, matcher.end(), args);
			// A call without a closing parenthesis stops translation and leaves the rest of the
			// SQL as it was.
			if (end < 0) {
				break;
			}
			from = matcher.start();
			sql = sql.substring(0, from) + translator.apply(args) + sql.substring(end);
			matcher = pattern.matcher(sql);
		}
		return sql;
	}

	/**
	 * 从左括号之后的位置起，按顶层逗号拆分参数（括号嵌套及引号内的内容保持完整），
	 * 返回右括号之后的位置；括号不匹配时返回-1
	 */
	private int splitArguments(String sql, int start, List<String> args) {
		// Quote characters switch a quoted state, so commas and parentheses inside '...' or "..."
		// are ignored. A doubled quote closes the string and opens it again, so its text still
		// stays in one argument.
		int depth = 0;
		char quote = 0;
		int argStart = start;
		for (int i = start; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && depth > 0) {
				depth--;
			} else if ((c == ',' && depth == 0) || c == ')') {
				String arg = sql.substring(argStart, i).trim();
				// An empty text is still added after a comma or after an earlier argument, so
				// "f()" gives no arguments while "f(a,)" gives ["a", ""]. Tracing "NAME, '-', 1)"
				// gives NAME, '-', 1 and then returns the index just past the closing parenthesis.
				if (arg.length() > 0 || c == ',' || !args.isEmpty()) {
					args.add(arg);
				}
				argStart = i + 1;
				if (c == ')') {
					return i + 1;
				}
			}
		}
		return -1;
	}
}
