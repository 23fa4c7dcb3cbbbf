/*
 * Moves binary and character large-object data between Java streams or strings and database
 * columns over a JDBC Connection that the caller supplies. Writes either insert a new row of ID,
 * OBJECT_ID and content, or update the content column by ID. The storage object's isNew() flag
 * chooses between the two, and no query checks first whether the row exists. Reads fetch one
 * column by ID and copy it out: blob bytes go through exchangeStream, and clob characters go
 * through getClobContent, both using the configured buffer size. The CLOB writers and getClob fall
 * back to a default table and column when no table name is set, and statements and result sets are
 * closed in finally blocks while the connection is left open.
 */
package com.evtetec.db.xlob;

import com.evtetec.db.Access;
import com.evtetec.db.module.StorageBlob;
import com.evtetec.db.module.StorageClob;
import com.evtetec.exception.HorizonException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库BLOB/CLOB字段操纵器
 */
public class CommonXlobProcessor implements XlobProcessor {

	/** 日志对象 */
	private static Logger logger = LoggerFactory.getLogger(CommonXlobProcessor.class);
	/** 默认的IO缓冲区大小 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
	/** IO缓冲区大小 */
	private int bufferSize;

	/**
	 * 构造函数
	 */
	public CommonXlobProcessor() {
		// Goes through the setter so that the 8192-byte minimum applies from construction on.
		this.setBufferSize(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * 构造函数
	 * 
	 * @param bufferSize IO缓冲区大小
	 */
	public CommonXlobProcessor(int bufferSize) {
		// A requested size below the minimum is raised by the setter, so passing 1024 still gives
		// an 8192-byte buffer.
		this.setBufferSize(bufferSize);
	}

	/**
	 * 设置IO的缓冲区大小（比如，每次只读取8KB的数据）
	 * 
	 * @param bufferSize IO的缓冲区大小
	 */
	public void setBufferSize(int bufferSize) {
		// Any size below 8 KB, including zero and negative values, becomes 8192. For example, 4096
		// becomes 8192 while 16384 is kept. This lower bound sizes the byte buffer in
		// exchangeStream and the char buffer in getClobContent.
		if (bufferSize < DEFAULT_BUFFER_SIZE) {
			bufferSize = DEFAULT_BUFFER_SIZE;
		}

		this.bufferSize = bufferSize;
	}

	/**
	 * 获取IO的缓冲区大小
	 * 
	 * @return IO的缓冲区大小
	 */
	protected int getBufferSize() {
		return this.bufferSize;
	}

	/**
	 * 保存或更新一个StorageBlob对象到数据库中
	 * 
	 * @param conn        数据库连接
	 * @param storageBlob 需要保存或更新的StorageBlob对象
	 */
	@Override
	public void saveUpdateBlob(Connection conn, StorageBlob storageBlob) throws Exception {
		// 数据库连接不能为null
		if (conn == null) {
			throw new HorizonException("数据库连接为null.[database connection is null.]");
		}

		// StorageBlob对象不能为null
		if (storageBlob == null) {
			throw new HorizonException("参数storageBlob为null.[the parameter storageBlob is null.]");
		}

		// 必须先设置表名
		String tableName = storageBlob.getTableName();
		// isNullOrEmpty trims first, so a table or column name made only of spaces is rejected as
		// well.
		if (isNullOrEmpty(tableName)) {
			throw new HorizonException("StorageBlob对象中没有设置表名.[the StorageBlob object hasn't the table name.]");
		}

		// 必须设置字段名
		String columnName = storageBlob.getColumnName();
		if (isNullOrEmpty(columnName)) {
			throw new HorizonException(
					"StorageBlob对象中没有设置Blob字段名.[the StorageBlob object hasn't the blob column name.]");
		}

		// 获得输入流对象
		InputStream inputStream = storageBlob.getContent();
		if (inputStream == null) {
			throw new HorizonException(
					"StorageBlob对象中没有设置内容（InputStream对象）.[the StorageBlob object hasn't content(An InputStream object).]");
		}

		// 先把输入流的全部内容读入内存
		ByteArrayOutputStream build = new ByteArrayOutputStream();
		// The whole source stream is read into memory before any SQL runs. The
		// ByteArrayInputStream built from it then reports its full remaining length through
		// available(), and that length is passed to setBinaryStream. The caller's stream is read
		// to its end here but not closed.
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			build.write(buffer, 0, len);
		}
		// For example, a 3000-byte stream is read in pieces of 1024, 1024 and 952 bytes, after
		// which in.available() returns 3000.
		InputStream in = new ByteArrayInputStream(build.toByteArray());

		PreparedStatement pstmt = null;
		try {
			if (storageBlob.isNew()) {
				// 判断对象ID是否存在
				String objectId = storageBlob.getObjectId();
				if (isNullOrEmpty(objectId)) {
					throw new HorizonException("对象ID不能为空！[object id can not be a null value.]");
				}

				// 主键ID为空，则重置它的值
				String primaryId = storageBlob.getId();
				// A blank ID gets a fresh value from Access.getUUID(), and that value is written
				// back into storageBlob so the caller can read the generated key after the call.
				if (primaryId == null || primaryId.trim().length() == 0) {
					primaryId = Access.getUUID();
					// 设置StorageBlob对象的ID（主键）值
					storageBlob.setId(primaryId);
				}

				// 不存在，则insert操作
				pstmt = conn.prepareStatement("INSERT INTO " + tableName + "(ID,OBJECT_ID," + columnName
						+ ") VALUES(?,?,?)");
				// Table and column names are joined into the SQL text; only the ID, the object ID
				// and the content are bound as parameters.
				pstmt.setString(1, primaryId);
				pstmt.setString(2, objectId);
				pstmt.setBinaryStream(3, in, in.available());
				pstmt.executeUpdate();
			} else {
				// 存在，则update操作
				pstmt = conn.prepareStatement("UPDATE " + tableName + " SET " + columnName + "=? WHERE ID=?");
				// The update path relies on storageBlob.getId() already being set; the object ID
				// is neither checked nor written here.
				pstmt.setBinaryStream(1, in, in.available());
				pstmt.setString(2, storageBlob.getId());
				pstmt.executeUpdate();
			}
		} catch (Exception ex) {
			// Every failure inside the try, including a missing object ID, is printed and logged,
			// then rethrown as a generic HorizonException built from a message only.
			ex.printStackTrace();
			logger.error(ex.getMessage());
			throw new HorizonException("保存BLOB大字段操作失败！[failed to save the blob content.]");
		} finally {
			// The statement is closed whether or not the write succeeded, and an error while
			// closing is only printed, so it cannot replace the outcome of the write.
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				pstmt = null;
			}
		}
	}

	/**
	 * 从数据库中读取Blob对象，并把IO字节流复制到输出流中
	 * 
	 * @param conn         数据库连接
	 * @param keyId        Blob对象的ID编号值
	 * @param outputStream 输出流对象
	 */
	@Override
	public void getBlob(Connection conn, String keyId, OutputStream outputStream) throws SQLException {
		// 数据库连接不能为null
		if (conn == null) {
			throw new HorizonException("数据库连接为null！[The database connection is null.]");
		}

		// 主键ID编号不能为null或空字符串
		if (isNullOrEmpty(keyId)) {
			throw new HorizonException("keyId值为null或空字符串！[The keyId is null or empty.]");
		}

		// 输出流对象不能为null
		if (outputStream == null) {
			throw new HorizonException("输出流对象为null！[The outputStream object is null.]");
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// The table and column are fixed here, unlike getClob, which takes both from the
			// StorageClob it is given.
			String sql = "select BLOB_CONTENT from TA_HORIZON_BLOB where ID=?";
			if (logger.isDebugEnabled()) {
				logger.debug(" 获取Blob对象：sql=" + sql);
			}

			// 创建PreparedStatement对象
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, keyId);
			rs = pstmt.executeQuery();
			// When no row matches, nothing is written and no error is raised. When a row matches,
			// the delegate copies the data and then closes outputStream, so the caller's stream
			// cannot be used after this call.
			if (rs.next()) {
				// 获取第1个字段数据（注意：字段的索引是从数字1开始的）的值
				Blob blob = rs.getBlob(1);
				// 读取Blob字段内容（二进制数据）到输出流中
				this.getBlob(blob, outputStream);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
			// Unlike the writers, read failures keep the original exception as the cause of the
			// HorizonException.
			throw new HorizonException("读取BLOB大字段操作失败！[failed to read the blob content.]", ex);
		} finally {
			// The result set is closed before its statement, and each close failure is logged and
			// swallowed.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
					logger.error(ex.getMessage());
				}

				rs = null;
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
					logger.error(ex.getMessage());
				}

				pstmt = null;
			}
		}
	}

	/**
	 * 从Blob对象中读取字节流，并把IO字节流复制到输出流中
	 * 
	 * @param blob         Blob对象
	 * @param outputStream 输出流对象
	 */
	@Override
	public void getBlob(Blob blob, OutputStream outputStream) throws SQLException {
		// Unlike the Connection-based methods, null arguments here raise a plain SQLException.
		if (blob == null) {
			throw new SQLException("The blob is null.");
		}

		// exchangeStream closes both streams when it finishes, including the one returned by
		// getBinaryStream and the caller's outputStream.
		if (outputStream == null) {
			throw new SQLException("The outputStream is null.");
		}

		// 获取Blob对象中所包含的二进制数据
		InputStream inputStream = blob.getBinaryStream();
		// 把输入流中的二进制数据复制到输出流中
		this.exchangeStream(inputStream, outputStream);
	}

	/**
	 * 保存输入流中的数据到数据库中
	 * 
	 * @param blob        数据库中的Blob对象
	 * @param inputStream 输入流
	 */
	@Override
	public void saveBlob(Blob blob, InputStream inputStream) throws SQLException {
		if (blob == null) {
			throw new SQLException("The blob is null.");
		}

		// JDBC Blob positions start at 1, so setBinaryStream(1) writes from the first byte. Both
		// the caller's inputStream and the Blob's stream are closed once exchangeStream returns.
		if (inputStream == null) {
			throw new SQLException("The inputStream is null.");
		}

		// 从数据库的Blob对象中获得字段的输出流
		OutputStream outputStream = blob.setBinaryStream(1);
		// 把输入流中的流数据转换到输出流中
		this.exchangeStream(inputStream, outputStream);
	}

	/**
	 * 在输入流与输出流之间进行数据传递
	 * 
	 * @param inputStream  输入流
	 * @param outputStream 输出流
	 */
	protected void exchangeStream(InputStream inputStream, OutputStream outputStream) throws SQLException {
		// 判断输入流对象不能为null
		if (inputStream == null) {
			// A null stream makes this method return silently without copying anything, while the
			// public wrappers check for null beforehand and throw instead.
			return;
		}

		// 判断输出流对象不能为null
		if (outputStream == null) {
			return;
		}

		// 缓冲区大小必须大于0
		if (bufferSize < 0) {
			bufferSize = DEFAULT_BUFFER_SIZE;
		}

		// 如果inputStream是缓冲流对象，则直接用它，否则，需要创建一个缓冲流类
		InputStream input = null;
		// A stream that is already buffered is used as it is, to avoid wrapping it twice. Closing
		// the wrapper later also closes the stream it wraps.
		if (inputStream instanceof BufferedInputStream) {
			input = inputStream;
		} else {
			input = new BufferedInputStream(inputStream);
		}

		// 如果outputStream是缓冲流对象，则直接用它，否则，需要创建一个缓冲流类
		OutputStream output = null;
		if (outputStream instanceof BufferedOutputStream) {
			output = outputStream;
		} else {
			output = new BufferedOutputStream(outputStream);
		}

		// 循环的结束条件
		int endCondition = -1;
		// 缓冲区内容
		byte[] tmpBuffer = new byte[bufferSize];

		// read returns -1 only at the end of the stream, and with a buffer of at least 8192 bytes
		// every other count is written out. For example, 20000 bytes with an 8192-byte buffer are
		// copied as 8192, 8192 and 3616 bytes, and then -1 ends the loop.
		try {
			// 读取字节
			int readSize = input.read(tmpBuffer);
			// 判断循环的结束条件
			while (readSize > endCondition) {
				// 把缓冲区里的字节写入输出流
				output.write(tmpBuffer, 0, readSize);
				// 再次读取字节
				readSize = input.read(tmpBuffer);
			}
		} catch (IOException e) {
			// IO failures are turned into SQLException so they fit this method's throws clause.
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			// 关闭输出流和输入流
			try {
				// Flushing pushes out the last bytes still held by BufferedOutputStream. Output is
				// closed before input, and if closing output throws, input is not closed. An
				// IOException thrown here replaces any exception already leaving the try block.
				output.flush();
				output.close();
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new SQLException(e);
			}
		}
	}

	/**
	 * 保存输入流中的数据到数据库中
	 * 
	 * @param conn        数据库连接
	 * @param tableName   数据库表名
	 * @param columnName  Blob字段名
	 * @param inputStream 输入流
	 * @param idValue     数据库表记录主键ID的值
	 * @return 保存成功与否的标志
	 */
	@Override
	public boolean updateBlob(Connection conn, String tableName, String columnName, InputStream inputStream,
			String idValue) throws Exception {
		// Unlike saveUpdateBlob, this method never inserts: it returns false when no row has the
		// given ID and true after the update.
		if (conn == null) {
			throw new HorizonException("数据库连接为null.[database connection is null.]");
		}

		if (isNullOrEmpty(tableName)) {
			throw new HorizonException("数据库表名为null或空.[tableName is null or empty.]");
		}

		if (isNullOrEmpty(columnName)) {
			throw new HorizonException("字段名为null或空.[columnName is null or empty.]");
		}

		if (inputStream == null) {
			throw new HorizonException("输入流对象为null.[inputStream is null.]");
		}

		if (isNullOrEmpty(idValue)) {
			throw new HorizonException("数据记录的主键值为null或空.[idValue is null or empty.]");
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 首先判断数据库记录的主键是否存在
			String sql = "select count(id) from " + tableName + " where id=?";
			// count(id) tells whether the row exists before any update runs, and the table name is
			// again joined into the SQL text.
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, idValue);
			rs = pstmt.executeQuery();
			// A missing row is logged and reported as false; the finally block still closes rs and
			// pstmt.
			if (!rs.next() || rs.getInt(1) == 0) {
				logger.error("不存在相应的记录。表名：" + tableName + "，主键值：" + idValue);
				return false;
			} else {
				// The result set and statement used for the existence check are closed before
				// pstmt is reassigned to the update. The finally block then closes rs a second
				// time, which JDBC treats as a no-op for a result set that is already closed.
				rs.close();
				pstmt.close();
			}

			// 记录存在，更新数据库的Blob大字段
			pstmt = conn.prepareStatement("UPDATE " + tableName + " SET " + columnName + "=? WHERE ID=?");
			// 先读出输入流的全部内容：available()不一定是流的总长度
			byte[] bytes = inputStream.readAllBytes();
			// readAllBytes drains the caller's stream so the exact byte count can be given to
			// setBinaryStream; the stream itself is not closed here.
			pstmt.setBinaryStream(1, new ByteArrayInputStream(bytes), bytes.length);
			pstmt.setString(2, idValue);
			pstmt.executeUpdate();
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
			throw new HorizonException("保存BLOB大字段操作失败！[failed to save the blob content.]");
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				rs = null;
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				pstmt = null;
			}
		}

		// This line is reached only when the row existed and executeUpdate did not throw; the
		// count of updated rows is not examined.
		return true;
	}

	/**
	 * 保存或更新一个Clob对象到数据库中
	 * 
	 * @param conn       数据库连接
	 * @param storageClob 需要保存或更新的StorageClob对象
	 */
	@Override
	public void saveUpdateClob(Connection conn, StorageClob storageClob) throws Exception {
		// Delegates to the byte-based path with a fixed UTF-8 charset instead of calling
		// getClobCharset().
		this.saveUpdateClobByBytes(conn, storageClob, "UTF-8");
	}

	/**
	 * 通过字符串的方式，保存或更新一个StorageClob对象到数据库中
	 * 
	 * @param conn        数据库连接
	 * @param storageClob 需要保存或更新的StorageClob对象
	 * @return 保存或更新成功与否标志
	 */
	protected boolean saveUpdateClobByString(Connection conn, StorageClob storageClob) throws Exception {
		// 数据库连接不能为null
		if (conn == null) {
			throw new HorizonException("数据库连接为null.[database connection is null.]");
		}

		// StorageClob对象不能为null
		if (storageClob == null) {
			throw new HorizonException("参数storageClob为null.[the parameter storageClob is null.]");
		}

		// Only a null table name triggers the default, and the column name is then overwritten
		// too. An empty table name goes into the SQL unchanged.
		if (storageClob.getTableName() == null) {
			storageClob.setTableName("TA_HORIZON_CLOB");
			storageClob.setColumnName("CLOB_CONTENT");
			if (logger.isDebugEnabled()) {
				logger.debug("use the default clob table name [TA_HORIZON_CLOB] and column name [CLOB_CONTENT].");
			}
		}

		boolean isOk = false;
		PreparedStatement pstmt = null;
		try {
			if (storageClob.isNew()) {
				// 判断对象ID是否存在
				String objectId = storageClob.getObjectId();
				if (isNullOrEmpty(objectId)) {
					throw new HorizonException("对象ID不能为空！[object id can't be a null value.]");
				}

				// 主键ID为空，则重置它的值
				String primaryId = storageClob.getId();
				// As in saveUpdateBlob, a blank ID is replaced by Access.getUUID() and written
				// back into storageClob.
				if (primaryId == null || primaryId.trim().length() == 0) {
					primaryId = Access.getUUID();
					// 设置StorageClob对象的ID（主键）值
					storageClob.setId(primaryId);
				}

				// 不存在，则insert操作
				pstmt = conn.prepareStatement("INSERT INTO " + storageClob.getTableName() + "(ID,OBJECT_ID,"
						+ storageClob.getColumnName() + ") VALUES(?,?,?)");
				pstmt.setString(1, primaryId);
				pstmt.setString(2, objectId);
				// On this path the content is bound as a plain string and the driver converts it,
				// so no charset is involved.
				pstmt.setString(3, storageClob.getClobContent());
				pstmt.executeUpdate();
			} else {
				// 存在，则update操作
				pstmt = conn.prepareStatement(
						"UPDATE " + storageClob.getTableName() + " SET " + storageClob.getColumnName() + "=? WHERE ID=?");
				pstmt.setString(1, storageClob.getClobContent());
				pstmt.setString(2, storageClob.getId());
				pstmt.executeUpdate();
			}

			// isOk leaves this method only as true, because every failure exits through the throw
			// in the catch block.
			isOk = true;
		} catch (Exception ex) {
			isOk = false;
			ex.printStackTrace();
			logger.error(ex.getMessage());
			throw new HorizonException("保存CLOB大字段操作失败！[failed to save the clob content.]");
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				pstmt = null;
			}
		}

		return isOk;
	}

	/**
	 * 通过字节流的方式，保存或更新一个StorageClob对象到数据库中
	 * 
	 * @param conn        数据库连接
	 * @param storageClob 需要保存或更新的StorageClob对象
	 * @param charset     字符集
	 * @return 保存或更新成功与否标志
	 */
	protected boolean saveUpdateClobByBytes(Connection conn, StorageClob storageClob, String charset) throws Exception {
		// 数据库连接不能为null
		if (conn == null) {
			throw new HorizonException("数据库连接为null.[database connection is null.]");
		}

		// StorageClob对象不能为null
		if (storageClob == null) {
			throw new HorizonException("参数storageClob为null.[the parameter storageClob is null.]");
		}

		// This uses the same default table and column as saveUpdateClobByString, while getClob
		// sets the same default column in lowercase as clob_content.
		if (storageClob.getTableName() == null) {
			storageClob.setTableName("TA_HORIZON_CLOB");
			storageClob.setColumnName("CLOB_CONTENT");
			if (logger.isDebugEnabled()) {
				logger.debug("use the default clob table name [TA_HORIZON_CLOB] and column name [CLOB_CONTENT].");
			}
		}

		boolean isOk = false;
		PreparedStatement pstmt = null;
		try {
			byte[] bytes = null;
			ByteArrayInputStream inputstream = null;
			int length = 0;

			if (storageClob.isNew()) {
				// 判断对象ID是否存在
				String objectId = storageClob.getObjectId();
				if (isNullOrEmpty(objectId)) {
					throw new HorizonException("对象ID不能为空！[object id can't be a null value.]");
				}

				// 主键ID为空，则重置它的值
				String primaryId = storageClob.getId();
				if (primaryId == null || primaryId.trim().length() == 0) {
					primaryId = Access.getUUID();
					// 设置StorageClob对象的ID（主键）值
					storageClob.setId(primaryId);
				}

				// 字符串->字节流输入流
				bytes = storageClob.getClobContent().getBytes(charset);
				inputstream = new ByteArrayInputStream(bytes);
				// The length passed is the String's char count, not its byte count. For example,
				// "中文" in UTF-8 takes 6 bytes but has length 2, which matches the 2 chars the
				// reader yields.
				length = storageClob.getClobContent().length();

				// 不存在，则insert操作
				pstmt = conn.prepareStatement("INSERT INTO " + storageClob.getTableName() + "(ID,OBJECT_ID,"
						+ storageClob.getColumnName() + ") VALUES(?,?,?)");
				pstmt.setString(1, primaryId);
				pstmt.setString(2, objectId);
				pstmt.setCharacterStream(3, new InputStreamReader(inputstream, charset), length);
				pstmt.executeUpdate();
			} else {
				// The update path encodes the content the same way but does not check the object
				// ID; it relies on getId() being set.
				bytes = storageClob.getClobContent().getBytes(charset);
				inputstream = new ByteArrayInputStream(bytes);
				length = storageClob.getClobContent().length();

				// 存在，则update操作
				pstmt = conn.prepareStatement(
						"UPDATE " + storageClob.getTableName() + " SET " + storageClob.getColumnName() + "=? WHERE ID=?");
				pstmt.setCharacterStream(1, new InputStreamReader(inputstream, charset), length);
				pstmt.setString(2, storageClob.getId());
				pstmt.executeUpdate();
			}

			isOk = true;
		} catch (Exception ex) {
			isOk = false;
			ex.printStackTrace();
			logger.error(ex.getMessage());
			throw new HorizonException("保存CLOB大字段操作失败！[failed to save the clob content.]");
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				pstmt = null;
			}
		}

		return isOk;
	}

	/**
	 * 从数据库中读取Clob对象内容
	 * 
	 * @param conn        数据库连接
	 * @param storageClob 字段的CLOB字段
	 * @return 从数据库中读取Clob对象的内容
	 */
	@Override
	public String getClob(Connection conn, StorageClob storageClob) throws SQLException {
		// 无法获取到StorageClob对象，则抛出异常信息
		if (storageClob == null) {
			throw new HorizonException("无法获取到Clob对象！[can not get the StorageClob object.]");
		}

		// 无法获取到数据库的连接，则抛出异常信息
		if (conn == null) {
			throw new HorizonException("无法获取到数据库的连接！[can not get the database connection.]");
		}

		if (storageClob.getTableName() == null) {
			storageClob.setTableName("TA_HORIZON_CLOB");
			storageClob.setColumnName("clob_content");
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String bigText = null;
		try {
			String sql = "select " + storageClob.getColumnName() + " from " + storageClob.getTableName()
					+ " where ID=?";
			if (logger.isDebugEnabled()) {
				logger.debug(" 获取Clob对象：sql=" + sql);
			}

			// 创建PreparedStatement对象
			pstmt = conn.prepareStatement(sql);
			// Rows are looked up by storageClob.getId(); the object ID plays no part in reading.
			pstmt.setString(1, storageClob.getId());
			rs = pstmt.executeQuery();

			// 获取第1个字段数据（注意：字段的索引是从数字1开始的）对应的值
			if (rs.next()) {
				// When no row matches, bigText stays null. A row whose column holds SQL NULL gives
				// a null Clob, and getClobContent then returns "".
				Clob clob = rs.getClob(1);
				bigText = this.getClobContent(clob);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
			throw new HorizonException("读取CLOB大字段操作失败！[failed to read the clob content.]", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
					logger.error(ex.getMessage());
				}

				rs = null;
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
					logger.error(ex.getMessage());
				}

				pstmt = null;
			}
		}

		return bigText;
	}

	/**
	 * 读取字符串中字符对象的内容
	 * 
	 * @param clob Clob内容对象
	 * @return 内容
	 */
	@Override
	public String getClobContent(Clob clob) throws SQLException {
		// A null Clob yields an empty string, not null.
		if (clob == null) {
			return "";
		}

		StringBuffer buf = new StringBuffer();
		try {
			// The char buffer uses the configured bufferSize, so it holds at least 8192 chars.
			char[] charBuffer = new char[this.getBufferSize()];
			BufferedReader in = new BufferedReader(clob.getCharacterStream());

			// 循环程序中读取字符串内容
			int readLen = in.read(charBuffer);
			// read returns -1 at the end of the data, so any non-positive count stops the loop.
			// For example, 10000 chars could be appended as 8192 and then 1808 before -1 is
			// returned.
			while (readLen > 0) {
				buf.append(charBuffer, 0, readLen);
				readLen = in.read(charBuffer);
			}

			// 字符缓冲区关闭
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new SQLException(ex);
		}

		return buf.toString();
	}

	/**
	 * 更新数据库Clob字段的值
	 * 
	 * @param conn          数据库连接
	 * @param tableName     数据库记录表名
	 * @param columnName    数据库CLOB字段名
	 * @param lstParameters 包含参数的列表对象（.get(0)对应的是表字段ID主键的值．get(1)对应的是CLOB字段的值）
	 * @return 更新操作是否成功标志
	 */
	@Override
	public boolean updateClob(Connection conn, String tableName, String columnName, List lstParameters)
			throws SQLException {
		boolean flag = false;
		try {
			// 默认的字符集编码为UTF-8
			String charset = this.getClobCharset();
			// Subclasses can override getClobCharset() to change the encoding used for the round
			// trip. Any exception from updateClobByBytes, validation errors included, is caught
			// below and reported as false without its cause.
			flag = this.updateClobByBytes(conn, tableName, columnName, lstParameters, charset);
		} catch (Exception ex) {
			flag = false;
		}

		return flag;
	}

	/**
	 * 更新数据库Clob字段的值
	 * 
	 * @param conn          数据库连接
	 * @param tableName     数据库记录表名
	 * @param columnName    数据库CLOB字段名
	 * @param lstParameters 包含参数的列表对象（.get(0)对应的是表字段ID主键的值．get(1)对应的是CLOB字段的值）
	 * @return 更新操作是否成功标志
	 */
	protected boolean updateClobByString(Connection conn, String tableName, String columnName, List lstParameters)
			throws SQLException {
		// 数据库连接对象不能为null
		if (conn == null) {
			throw new HorizonException("数据库连接为null.[database connection is null.]");
		}

		// 表名不能为null或空字符串
		if (isNullOrEmpty(tableName)) {
			throw new HorizonException("表名为null或空字符串.[tableName is null or empty.]");
		}

		// 字段名不能为null或空字符串
		if (isNullOrEmpty(columnName)) {
			throw new HorizonException("Clob字段名为null或空字符串.[columnName is null or empty.]");
		}

		// 包含参数的列表对象不能为null或空
		if (lstParameters == null || lstParameters.isEmpty()) {
			throw new HorizonException("包含参数的列表对象为null或空.[lstParameters is null or empty.]");
		}

		// 参数List里至少包含2个元素（第1个是ID主键值，第2个是Clob字段内容）
		if (lstParameters.size() < 2) {
			throw new HorizonException("参数列表对象包含的参数不够.[lstParameters is null or empty.]");
		}

		// 参数里的第1个元素（ID值）不能为空
		String id = (String) lstParameters.get(0);
		// Both list elements are cast to String before this check and outside the try block, so a
		// non-String element throws ClassCastException unwrapped.
		if (isNullOrEmpty(id)) {
			throw new HorizonException(
					"参数列表对象中的第1个元素(ID值)为空字符串.[The first element of the List (ID) is an empty string.]");
		}

		// 参数里的第2个元素是Clob内容值
		String content = (String) lstParameters.get(1);

		boolean flag = false;
		PreparedStatement pstmt = null;
		try {
			// 更新语句
			String updateClob = "UPDATE " + tableName + " SET " + columnName + "=? WHERE ID=?";
			// 创建PreparedStatement对象
			pstmt = conn.prepareStatement(updateClob);
			// Unlike updateClobByBytes, a null content reaches setString here instead of failing
			// during encoding.
			pstmt.setString(1, content);
			pstmt.setString(2, id);
			pstmt.executeUpdate();

			flag = true;
		} catch (Exception ex) {
			flag = false;
			ex.printStackTrace();
			logger.error(ex.getMessage());
			throw new HorizonException("保存CLOB大字段操作失败！[failed to save the clob content.]");
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
					logger.error(ex.getMessage());
				}

				pstmt = null;
			}
		}

		return flag;
	}

	/**
	 * 通过字节流的方式来更新数据库Clob字段的值
	 * 
	 * @param conn          数据库连接
	 * @param tableName     数据库记录表名
	 * @param columnName    数据库CLOB字段名
	 * @param lstParameters 包含参数的列表对象（.get(0)对应的是表字段ID主键的值．get(1)对应的是CLOB字段的值）
	 * @param charset       字符集
	 * @return 更新操作是否成功标志
	 */
	private boolean updateClobByBytes(Connection conn, String tableName, String columnName, List lstParameters,
			String charset) throws Exception {
		// 数据库连接对象不能为null
		if (conn == null) {
			throw new HorizonException("数据库连接为null.[database connection is null.]");
		}

		// 表名不能为null或空字符串
		if (isNullOrEmpty(tableName)) {
			throw new HorizonException("表名为null或空字符串.[tableName is null or empty.]");
		}

		// 字段名不能为null或空字符串
		if (isNullOrEmpty(columnName)) {
			throw new HorizonException("Clob字段名为null或空字符串.[columnName is null or empty.]");
		}

		// 包含参数的列表对象不能为null或空
		if (lstParameters == null || lstParameters.isEmpty()) {
			throw new HorizonException("包含参数的列表对象为null或空.[lstParameters is null or empty.]");
		}

		// 参数List里至少包含2个元素（第1个是ID主键值，第2个是Clob字段内容）
		if (lstParameters.size() < 2) {
			throw new HorizonException("参数列表对象包含的参数不够.[lstParameters is null or empty.]");
		}

		// 参数里的第1个元素（ID值）不能为空
		String id = (String) lstParameters.get(0);
		if (isNullOrEmpty(id)) {
			throw new HorizonException(
					"参数列表对象中的第1个元素(ID值)为空字符串.[The first element of the List (ID) is an empty string.]");
		}

		// 参数里的第2个元素是Clob内容值
		String content = (String) lstParameters.get(1);

		boolean flag = false;
		PreparedStatement pstmt = null;
		try {
			// This is the same encode-then-decode round trip as saveUpdateClobByBytes, with the
			// char count as the stream length; for example, "abc" gives 3 bytes and length 3 in
			// UTF-8.
			byte[] bytes = content.getBytes(charset);
			ByteArrayInputStream inputstream = new ByteArrayInputStream(bytes);
			int length = content.length();

			// 创建PreparedStatement对象
			pstmt = conn.prepareStatement(
					"UPDATE " + tableName + " SET " + columnName + "=? WHERE ID=?");
			pstmt.setCharacterStream(1, new InputStreamReader(inputstream, charset), length);
			pstmt.setString(2, id);
			pstmt.executeUpdate();

			flag = true;
		} catch (Exception ex) {
			flag = false;
			ex.printStackTrace();
			logger.error(ex.getMessage());
			// When this method is called through updateClob, this exception is caught there and
			// turned into false.
			throw new HorizonException("更新CLOB大字段操作失败！[failed to update the clob content.]");
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				pstmt = null;
			}
		}

		return flag;
	}

	/**
	 * 获得字符集编码，默认为UTF-8
	 */
	protected String getClobCharset() {
		// updateClob reads the charset from here, while saveUpdateClob passes UTF-8 directly and
		// does not call this method.
		return "UTF-8";
	}

	/**
	 * 判断字符串对象是否为空
	 * 
	 * @param str 字符串对象
	 * @return 字符串对象是否为空标志
	 */
	protected boolean isNullOrEmpty(String str) {
		// Whitespace-only strings count as empty: " " trims to length 0 and returns true, while "
		// a " returns false.
		if (str == null) {
			return true;
		} else {
			return str.trim().length() == 0;
		}
	}
}
