/*
 * Carries a message made of a tags array, an action string and at most one payload shape. The
 * payload is a JSONArray, a single LocalAudio or VKAudio, or a list of either paired with a
 * selected item. Each constructor sets tags, action and one payload shape. Every other field stays
 * null, so the getters for payloads that were never supplied return null. Setters can replace any
 * field later, including the payload fields.
 */
package com.pelnotra.android.model;

import java.util.List;

import org.json.JSONArray;

public class Data {

    /**
     * Stored by reference, so later writes to the caller's array show through getTags.
     */
    private String[] tags;
    private String action;
    private JSONArray data;
    private LocalAudio localAudio;
    private VKAudio vkAudio;
    private List<LocalAudio> localAudioList;
    private List<VKAudio> vkAudioList;

    /**
     * The payload-free form, which leaves data, localAudio, vkAudio and both lists null.
     */
    public Data(String[] tags, String action) {
        this.tags = tags;
        this.action = action;
    }

    /**
     * Calling with two bare null arguments matches both this and the VKAudio list form, so callers
     * must cast. The list and the selected item are stored as given, and nothing here checks that
     * the item is in the list.
     */
    public Data(String[] tags, String action, List<LocalAudio> localAudioList, LocalAudio selectedLocalAudio) {
        this.tags = tags;
        this.action = action;
        this.localAudioList = localAudioList;
        this.localAudio = selectedLocalAudio;
    }

    public Data(String[] tags, String action, List<VKAudio> vkAudioList, VKAudio selectedVKAudio) {
        this.tags = tags;
        this.action = action;
        this.vkAudioList = vkAudioList;
        this.vkAudio = selectedVKAudio;
    }

    /**
     * A bare null third argument matches this, the VKAudio form and the LocalAudio form alike, so
     * it does not compile without a cast.
     */
    public Data(String[] tags, String action, JSONArray data) {
        this.tags = tags;
        this.action = action;
        this.data = data;
    }

    public Data(String[] tags, String action, VKAudio vkAudio) {
        this.tags = tags;
        this.action = action;
        this.vkAudio = vkAudio;
    }

    public Data(String[] tags, String action, LocalAudio localAudio) {
        this.tags = tags;
        this.action = action;
        this.localAudio = localAudio;
    }

    public List<LocalAudio> getLocalAudioList() {
        return localAudioList;
    }

    public void setLocalAudioList(List<LocalAudio> localAudioList) {
        this.localAudioList = localAudioList;
    }

    public List<VKAudio> getVkAudioList() {
        return vkAudioList;
    }

    public void setVkAudioList(List<VKAudio> vkAudioList) {
        this.vkAudioList = vkAudioList;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String[] getTags() {
        return tags;
    }

    /**
     * Replaces the whole tags array that getTags returns.
     */
    public void setTag(String[] tags) {
        this.tags = tags;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public LocalAudio getLocalAudio() {
        return localAudio;
    }

    public void setLocalAudio(LocalAudio localAudio) {
        this.localAudio = localAudio;
    }

    public VKAudio getVkAudio() {
        return vkAudio;
    }

    public void setVkAudio(VKAudio vkAudio) {
        this.vkAudio = vkAudio;
    }
}
