package dk.elvotia.classes;

/**
 * A via point (name and coordinates) or a picked date (name only) of a search.
 */
public class ViaItem {

    String itemName;
    double laxtitude;
    double logitude;

    public ViaItem() {
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public double getLaxtitude() {
        return laxtitude;
    }

    public void setLaxtitude(double laxtitude) {
        this.laxtitude = laxtitude;
    }

    public double getLogitude() {
        return logitude;
    }

    public void setLogitude(double logitude) {
        this.logitude = logitude;
    }
}
