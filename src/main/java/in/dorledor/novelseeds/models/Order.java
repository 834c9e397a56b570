/*
 * Data holder for one order: the cart items bought plus id, timestamp, status, agent and note
 * strings, each exposed through a getter and setter. It implements Serializable so a whole Order
 * can be written out as one object, list included.
 */
package in.dorledor.novelseeds.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Order implements Serializable {

    /**
     * Serializing an Order only succeeds if every CartItem in this list is itself Serializable,
     * otherwise Java throws NotSerializableException.
     */
    ArrayList<CartItem> productsList;
    ///this is used which product is purchased by agent
    String order_uid,order_timestamp,order_status,agent_uid,agent_name,extra_note;

    public String getExtra_note() {
        return extra_note;
    }

    public void setExtra_note(String extra_note) {
        this.extra_note = extra_note;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this Order.
     */
    public ArrayList<CartItem> getProductsList() {
        return productsList;
    }

    /**
     * Keeps the caller's list reference rather than a copy, and accepts null.
     */
    public void setProductsList(ArrayList<CartItem> productsList) {
        this.productsList = productsList;
    }

    public String getAgent_name() {
        return agent_name;
    }

    public void setAgent_name(String agent_name) {
        this.agent_name = agent_name;
    }

    public String getAgent_uid() {
        return agent_uid;
    }

    public void setAgent_uid(String agent_uid) {
        this.agent_uid = agent_uid;
    }

    public String getOrder_uid() {
        return order_uid;
    }

    public void setOrder_uid(String order_uid) {
        this.order_uid = order_uid;
    }

    public String getOrder_timestamp() {
        return order_timestamp;
    }

    /**
     * The timestamp is kept as plain text and never parsed or checked here.
     */
    public void setOrder_timestamp(String order_timestamp) {
        this.order_timestamp = order_timestamp;
    }

    public String getOrder_status() {
        return order_status;
    }

    public void setOrder_status(String order_status) {
        this.order_status = order_status;
    }
}
