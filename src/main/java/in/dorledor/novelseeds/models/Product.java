/*
 * Bean for a catalogue product, stored under a node named after its type, such as Seed/<uid> or
 * "Micro Nutrient"/<uid>. Its String fields map one-to-one onto the keys the admin tests write and
 * read.
 */
package in.dorledor.novelseeds.models;

public class Product {

    /**
     * product_uid equals the product's own key under its type node. timestamp is epoch
     * milliseconds kept as a String, so readers must parse it before comparing it with a long.
     */
    String product_uid,product_type,product_name,product_quantity,product_image_url,timestamp;

    public String getProduct_uid() {
        return product_uid;
    }

    public void setProduct_uid(String product_uid) {
        this.product_uid = product_uid;
    }

    public String getProduct_type() {
        return product_type;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getProduct_quantity() {
        return product_quantity;
    }

    public void setProduct_quantity(String product_quantity) {
        this.product_quantity = product_quantity;
    }

    public String getProduct_image_url() {
        return product_image_url;
    }

    public void setProduct_image_url(String product_image_url) {
        this.product_image_url = product_image_url;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
