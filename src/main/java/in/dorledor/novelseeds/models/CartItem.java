/*
 * Bean for one line of a dealer's order. It is Serializable so it can travel in an Intent or
 * Bundle, and its fields match the keys of each productsList entry that the order tests store.
 */
package in.dorledor.novelseeds.models;

import java.io.Serializable;

public class CartItem implements Serializable {

    /**
     * product_count and product_quantity are both text. For example, a test item is quantity "1
     * kg" with count "2", so any arithmetic on the count must parse it first.
     */
    String product_uid,product_name,product_type,product_quantity,product_count;

    public String getProduct_uid() {
        return product_uid;
    }

    public void setProduct_uid(String product_uid) {
        this.product_uid = product_uid;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getProduct_type() {
        return product_type;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }

    public String getProduct_quantity() {
        return product_quantity;
    }

    public void setProduct_quantity(String product_quantity) {
        this.product_quantity = product_quantity;
    }

    public String getProduct_count() {
        return product_count;
    }

    public void setProduct_count(String product_count) {
        this.product_count = product_count;
    }
}
