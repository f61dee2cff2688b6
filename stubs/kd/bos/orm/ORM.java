/* Stand-in for the kd.bos platform: queries of entities into data sets. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

/**
 * Only three query methods are declared here, while the platform's ORM interface declares more.
 */
public interface ORM {
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top, Distinctable distinctable);

    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet);
}
