package com.evtetec.db.xlob;

/**
 * 标题：Oracle的大字段处理类<br>
 * Oracle使用通用的BLOB/CLOB处理方式
 */
public class XlobProcessorImpl4Oracle extends CommonXlobProcessor
{
}
