/*
 * Holds one item's weight and price as strings. Drive's item and booked-item summaries build these
 * objects from each element's weight and price keys.
 */
package dk.elvotia.classes;

public class ItemsSummary {

    /**
     * Kept as text exactly as read from the item JSON; nothing here parses or formats it.
     */
    String summarypackageweight;
    String summarypackageprice;
    public ItemsSummary(String summarypackageweight,String summarypackageprice)
    {
        this.summarypackageweight =summarypackageweight;
        this.summarypackageprice =summarypackageprice;
    }

    public String getSummarypackageprice() {
        return summarypackageprice;
    }

    public void setSummarypackageprice(String summarypackageprice) {
        this.summarypackageprice = summarypackageprice;
    }

    public String getSummarypackageweight() {
        return summarypackageweight;
    }

    public void setSummarypackageweight(String summarypackageweight) {
        this.summarypackageweight = summarypackageweight;
    }
}
