package com.norlelio.kql;

import com.norlelio.kql.modeling.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ORDER BY clause of a query: the sort items, first one first.
 */
public class Order extends Clause {
    private List<Field.SortItem> sortItems;

    public Order(Field.SortItem ... sortItems) {
        // The items are copied into a mutable list, which getSortItems returns live.
        this.sortItems = new ArrayList<Field.SortItem>(Arrays.asList(sortItems));
    }

    public List<Field.SortItem> getSortItems() {
        return sortItems;
    }
}
