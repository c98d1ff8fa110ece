/*
 * A package size with id, weight label and price fixed at construction, plus a selected flag that
 * starts false and has a setter but no getter.
 */
package dk.elvotia.classes;

/**
 * One package size row: id, weight label and price.
 */
public class PackageType {

    int pid;
    String weight;
    String price;
    boolean selected;

    public PackageType(int pid, String weight, String price) {
        this.pid = pid;
        this.weight = weight;
        this.price = price;
    }

    public int getPid() {
        return pid;
    }

    public String getWeight() {
        return weight;
    }

    public String getPrice() {
        return price;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
