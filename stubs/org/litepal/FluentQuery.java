// Stand-in for the LitePal ORM, written for this app: a query built from a WHERE clause and an order.
package org.litepal;

import org.litepal.crud.ModelTable;

import java.util.Arrays;
import java.util.List;

public class FluentQuery {

    private String where;
    private String[] whereArgs;
    private String order;

    /**
     * conditions[0] is the WHERE clause as written by the caller, the rest are its arguments.
     */
    public FluentQuery where(String... conditions) {
        where = conditions[0];
        whereArgs = Arrays.copyOfRange(conditions, 1, conditions.length);
        return this;
    }

    public FluentQuery order(String order) {
        this.order = order;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return find(modelClass, false);
    }

    /**
     * When isEager is true, fields holding another model are loaded by their stored id; otherwise
     * they are left unset.
     */
    public <T> List<T> find(Class<T> modelClass, boolean isEager) {
        return ModelTable.find(modelClass, where, whereArgs, order, isEager);
    }
}
