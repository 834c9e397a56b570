/*
 * Bean for a dealer record, read and written at agents/<uid>. It has only String fields, public
 * getters and setters, and the implicit no-argument constructor, which is the shape Firebase's
 * DataSnapshot.getValue(Class) needs to map a node onto it.
 */
package in.dorledor.novelseeds.models;

public class Agent {

    /**
     * Field names are the database keys themselves. For example, the order tests write
     * agents/d1/agent_name, store_name, agent_phone, agent_address and agent_code, and the order
     * details screen shows those values. agent_code is a String even when it holds digits, such as
     * "300".
     */
    String agent_uid,agent_name,store_name,agent_email,agent_phone,agent_address,agent_code,agent_profPicUrl;

    public String getAgent_uid() {
        return agent_uid;
    }

    public void setAgent_uid(String agent_uid) {
        this.agent_uid = agent_uid;
    }

    public String getAgent_name() {
        return agent_name;
    }

    public void setAgent_name(String agent_name) {
        this.agent_name = agent_name;
    }

    public String getStore_name() {
        return store_name;
    }

    public void setStore_name(String store_name) {
        this.store_name = store_name;
    }

    public String getAgent_email() {
        return agent_email;
    }

    public void setAgent_email(String agent_email) {
        this.agent_email = agent_email;
    }

    public String getAgent_phone() {
        return agent_phone;
    }

    public void setAgent_phone(String agent_phone) {
        this.agent_phone = agent_phone;
    }

    public String getAgent_address() {
        return agent_address;
    }

    public void setAgent_address(String agent_address) {
        this.agent_address = agent_address;
    }

    public String getAgent_code() {
        return agent_code;
    }

    public void setAgent_code(String agent_code) {
        this.agent_code = agent_code;
    }

    public String getAgent_profPicUrl() {
        return agent_profPicUrl;
    }

    public void setAgent_profPicUrl(String agent_profPicUrl) {
        this.agent_profPicUrl = agent_profPicUrl;
    }
}
