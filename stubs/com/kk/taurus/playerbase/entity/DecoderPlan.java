// Stand-in for the playerbase library's DecoderPlan: an id naming a decoder class.
package com.kk.taurus.playerbase.entity;

public class DecoderPlan {
    private final int id;
    private final String className;
    private final String desc;

    public DecoderPlan(int id, String className, String desc) {
        this.id = id;
        this.className = className;
        this.desc = desc;
    }

    public int getId() {
        return id;
    }
}
