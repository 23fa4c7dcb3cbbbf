/*
 * Saves one binary large object row for DM from a StorageBlob, overriding only saveUpdateBlob. It
 * checks the connection, record, table and column names and content stream, and copies the whole
 * stream into a byte array. It then either inserts a row with a new or given ID and the object id,
 * or updates the content of the row with the record's ID.
 */
package com.evtetec.db.xlob;

import com.evtetec.db.Access;
import com.evtetec.db.module.StorageBlob;
import com.evtetec.exception.HorizonException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 标题：DM的大字段处理类<br>
 */
public class XlobProcessorImpl4DM extends CommonXlobProcessor
{
    private static Logger logger = LoggerFactory.getLogger(XlobProcessorImpl4DM.class);
    
    @Override
    public void saveUpdateBlob(Connection conn, StorageBlob storageBlob) throws Exception
    {
        if(conn == null) throw new HorizonException("数据库连接为null.[database connection is null.]");
        if(storageBlob == null) throw new HorizonException("参数storageBlob为null.[the parameter storageBlob is null.]");
        // Defaults are set only when the table name is null; an empty table name is not replaced
        // and fails the check below.
        if(storageBlob.getTableName() == null)
        {
            //使用默认名称
            storageBlob.setTableName("TA_HORIZON_BLOB");
            storageBlob.setColumnName("BLOB_CONTENT");
        }
        //表名
        String tableName = storageBlob.getTableName();
        // These checks sit before the try, so their own messages reach the caller unchanged.
        if(isNullOrEmpty(tableName)) throw new HorizonException("StorageBlob对象中没有设置表名.[the StorageBlob object hasn't the table name.]");
        //字段名
        String columnName = storageBlob.getColumnName();
        if(isNullOrEmpty(columnName)) throw new HorizonException("StorageBlob对象中没有设置Blob字段名.[the StorageBlob object hasn't the blob column name.]");
        
        //内容
        InputStream inputStream = storageBlob.getContent();
        if(inputStream == null) throw new HorizonException("StorageBlob对象中没有设置内容（InputStream对象）.[the StorageBlob object hasn't content(An InputStream object).]");
        
        // Buffering the whole stream in memory gives the driver an exact length: for 2500 bytes
        // the loop reads 1024, 1024 and 452, then -1 ends it; a read that returns 0 also ends it.
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        //以OutputStream中缓存为中介，将要粘贴到BLOB字段中的内容保存为一个byte[]
        byte[] buff = new byte[1024]; //用来存放每次读取到的一小块输入流字节数组
        int rc = 0;
        // Read errors here happen outside the try, so they propagate as the original IOException
        // rather than the generic save failure.
        while((rc = inputStream.read(buff)) > 0)
        {
            swapStream.write(buff, 0, rc);
        }
        byte[] bytes = swapStream.toByteArray(); //更新Blob后的字节数组
        ByteArrayInputStream bytestream = new ByteArrayInputStream(bytes);
        
        PreparedStatement pstmt = null;
        try
        {
            if(storageBlob.isNew())
            {
                //对象标识
                String objectId = storageBlob.getObjectId();
                // Inside the try, so this message is replaced by the general save failure thrown
                // from the catch.
                if(isNullOrEmpty(objectId)) throw new HorizonException("对象ID不能为空！[object id can not be a null value.]");
                
                String primaryId = storageBlob.getId();
                //判断ID
                if(primaryId == null || primaryId.trim().length() == 0)
                {
                    primaryId = Access.getUUID();
                    // The generated UUID is stored back in storageBlob so the caller learns the
                    // new row's id.
                    storageBlob.setId(primaryId);
                }
                
                pstmt = conn.prepareStatement("INSERT INTO " + tableName + "(ID,OBJECT_ID," + columnName + ") VALUES(?,?,?)");
                pstmt.setString(1, primaryId);
                pstmt.setString(2, objectId);
                // available() on a fresh ByteArrayInputStream equals bytes.length, the full
                // buffered size.
                pstmt.setBinaryStream(3, bytestream, bytestream.available());
                pstmt.executeUpdate();
            }
            else
            {
                //更新操作
                pstmt = conn.prepareStatement("UPDATE " + tableName + " SET " + columnName + "=? WHERE ID=?");
                pstmt.setBinaryStream(1, bytestream, bytestream.available());
                pstmt.setString(2, storageBlob.getId());
                pstmt.executeUpdate();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.error(ex.getMessage());
            throw new HorizonException("保存BLOB大字段操作失败！[failed to save the blob content.]");
        }
        finally
        {
            if(pstmt != null) 
            {
                try
                {
                    pstmt.close();
                }
                catch(Exception ex) {ex.printStackTrace();}
                pstmt = null;
            }
        }  
    }
}
