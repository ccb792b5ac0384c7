// Stand-in for the LitePal ORM, written for this app: base class of the stored models.
package org.litepal.crud;

public class LitePalSupport {

    /**
     * Inserts this model, or replaces its row when its id is already set, then sets its id.
     */
    public boolean save() {
        return ModelTable.save(this);
    }

    /**
     * Whether this model is stored, that is, has its id.
     */
    public boolean isSaved() {
        return ModelTable.isSaved(this);
    }

    /**
     * Writes this model's stored fields, except the id, into the row with the given id.
     */
    public int update(long id) {
        // Writes every field, defaults too; LitePal skips default-valued fields.
        return ModelTable.update(this, id);
    }
}
