/*
 * Declares the operations for storing and reading binary (Blob) and character (Clob) large objects
 * over JDBC. Some take whole StorageBlob or StorageClob records, some take a table, column and id,
 * and some work directly on a driver Blob or Clob.
 */
package com.evtetec.db.xlob;

import com.evtetec.db.module.StorageBlob;
import com.evtetec.db.module.StorageClob;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface XlobProcessor
{
    public void saveUpdateBlob(Connection conn, StorageBlob storageBlob) throws Exception;
    
    public void getBlob(Connection conn, String keyId, OutputStream out) throws Exception;
    
    public void saveBlob(Blob blob, InputStream in) throws SQLException;

    public boolean updateBlob(Connection conn, String tableName, String columnName, InputStream in, String idValue) throws Exception;

    public void getBlob(Blob blob, OutputStream out) throws SQLException;
    
    public void saveUpdateClob(Connection conn, StorageClob storageClob) throws Exception;
    
    public String getClob(Connection conn, StorageClob storageClob) throws Exception;
    
    public String getClobContent(Clob clob) throws SQLException;
    
    /**
     * The values list is untyped, so this interface fixes neither its element type nor its order.
     */
    public boolean updateClob(Connection conn, String tableName, String columnName, List values) throws SQLException;

}
