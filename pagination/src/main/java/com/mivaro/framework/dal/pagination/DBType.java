/*
 * Names two database kinds, MySql and DB2, as fixed constants.
 */
package com.mivaro.framework.dal.pagination;

public enum DBType {
    MySql,
    DB2
}
