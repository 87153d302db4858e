/*
 * Names the Image table, which only has the inherited clear and codec helpers.
 */
package com.prilavik.one.viewmodel.cache;

public class ImageDao extends BaseDao {

    @Override
    protected String getTableName() {
        return "Image";
    }
}
