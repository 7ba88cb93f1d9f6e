// Stand-in for the vendor's PalmIndex (palm-vein SDK bean): one entry of the 1:N template pool.
package com.solderex.palmvein.bean;

/**
 * One pool entry: its token, its 2048-byte deep-learning template (index data) and its
 * 20480-byte traditional template.
 */
public class PalmIndex {

    private String token;
    private byte[] indexData;
    private byte[] palmTemple;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return the 2048-byte deep-learning template
     */
    public byte[] getIndexData() {
        return indexData;
    }

    public void setIndexData(byte[] indexData) {
        this.indexData = indexData;
    }

    /**
     * @return the 20480-byte traditional template
     */
    public byte[] getPalmTemple() {
        return palmTemple;
    }

    public void setPalmTemple(byte[] palmTemple) {
        this.palmTemple = palmTemple;
    }
}
