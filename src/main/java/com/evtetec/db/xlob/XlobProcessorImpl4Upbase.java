/*
 * Inserts or updates a text large object in a database table through JDBC, choosing by whether the
 * StorageClob is new. When no table is named it uses a default table and column. A new row gets a
 * generated ID if it has none, and content is streamed as characters decoded from its UTF-8 bytes.
 * Any failure is logged and rethrown as a HorizonException, and the statement is closed either
 * way.
 */
package com.evtetec.db.xlob;

import com.evtetec.db.Access;
import com.evtetec.db.module.StorageClob;
import com.evtetec.exception.HorizonException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注意:
 * 此类只适用于upbase数据库;
 */
public class XlobProcessorImpl4Upbase extends CommonXlobProcessor{
	private static Logger logger = LoggerFactory.getLogger(XlobProcessorImpl4Upbase.class);
	
	@Override
	public void saveUpdateClob(Connection conn,StorageClob storageClob) throws Exception{
		if(conn == null ) {
			throw new HorizonException("数据库连接为null.[database connection is null.]");
		}
		if(storageClob == null) {
			throw new HorizonException("参数storageClob为null.[the parameter storageClob is null.]");
		}
		// Only a null table name triggers the defaults, and the column name is then overwritten
		// along with it.
		if(storageClob.getTableName() == null) {
			storageClob.setTableName("TA_HORIZON_CLOB");//缺省值;
			storageClob.setColumnName("CLOB_CONTENT");
			if(logger.isDebugEnabled()){
				logger.debug("use the default clob table name [TA_HORIZON_CLOB] and column name [CLOB_CONTENT].");
			}
		}
				
		PreparedStatement pstmt = null;
		try {
				// isNew selects the INSERT branch; otherwise the row is matched and updated by ID.
				if(storageClob.isNew()){//新增;
					String objectId = storageClob.getObjectId();
					if(isNullOrEmpty(objectId)) {
						throw new HorizonException("对象ID不能为空！[object id can not be a null value.]");
					}
					byte [] bytes = storageClob.getClobContent().getBytes("utf-8");
					ByteArrayInputStream inputstream = new ByteArrayInputStream(bytes);
					// The stream length is a character count, matching what the reader yields
					// after decoding the UTF-8 bytes; for example "中a" is 4 bytes but length 2.
					int length = storageClob.getClobContent().length();
					
					String primaryId = storageClob.getId();
					// A blank or whitespace-only ID is replaced with a UUID and written back, so
					// the caller sees the key used.
					if(primaryId == null || primaryId.trim().length()==0){
						primaryId = Access.getUUID();
						storageClob.setId(primaryId);
					}
					pstmt = conn.prepareStatement("INSERT INTO "+storageClob.getTableName()+"(ID,OBJECT_ID,"+storageClob.getColumnName()+") VALUES(?,?,?)");
					pstmt.setString(1,primaryId);
					pstmt.setString(2,objectId);
					pstmt.setCharacterStream(3,new InputStreamReader(inputstream,"utf-8"),length);
					pstmt.executeUpdate();  
				}else{//修改;
					byte [] bytes = storageClob.getClobContent().getBytes("utf-8");
					ByteArrayInputStream inputstream = new ByteArrayInputStream(bytes);
					int length = storageClob.getClobContent().length();
					
					pstmt = conn.prepareStatement("UPDATE "+storageClob.getTableName()+" SET "+storageClob.getColumnName()+"=? WHERE ID=?");
					pstmt.setCharacterStream(1,new InputStreamReader(inputstream,"utf-8"),length);
					// Only the content column changes; OBJECT_ID keeps its stored value.
					pstmt.setString(2,storageClob.getId()); 
					pstmt.executeUpdate();
				}
		}catch(Exception ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
			// The caller gets a fixed message; the cause's text reaches only the log.
			throw new HorizonException("保存CLOB大字段操作失败！[can not save the clob success.]");
		}finally{
			if(pstmt != null ) {
				try { pstmt.close(); }catch(Exception ex) { ex.printStackTrace(); }
				pstmt = null;
			}
		}
	}
}
