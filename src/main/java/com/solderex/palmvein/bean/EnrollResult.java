/*
 * Pairs a template byte array, fixed at construction, with a list of image byte arrays; a second
 * template slot, serviceTmpl, starts null and is filled only through its setter.
 */
package com.solderex.palmvein.bean;

import java.util.List;

public class EnrollResult {

    private byte[] serviceTmpl;

    private final byte[] tmpl;
    public List<byte[]> images;

    public EnrollResult(byte[] tmpl, List<byte[]> images) {
        this.tmpl = tmpl;
        this.images = images;
    }

    public byte[] getTmpl() {
        return tmpl;
    }


    public List<byte[]> getImages() {
        return images;
    }


    public byte[] getServiceTmpl() {
        return serviceTmpl;
    }

    public void setServiceTmpl(byte[] serviceTmpl) {
        this.serviceTmpl = serviceTmpl;
    }
}
