// Stand-in for the LitePal ORM, written for this app: opens the database and starts queries.
package org.litepal;

import android.content.Context;

import org.litepal.crud.ModelTable;

public final class LitePal {

    private LitePal() {
    }

    public static void initialize(Context context) {
        // Fixed database, opened now; LitePal names it in litepal.xml.
        ModelTable.open(context.getApplicationContext());
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    public static FluentQuery order(String order) {
        return new FluentQuery().order(order);
    }
}
