package com.pelnotra.android.model;

import java.util.List;

import org.json.JSONArray;

/**
 * Every constructor sets tags and action. Each one fills only its own payload fields and leaves
 * the rest null, so readers must check which payload is present.
 */
public class Data {

    private String[] tags;
    private String action;
    private JSONArray data;
    private LocalAudio localAudio;
    private VKAudio vkAudio;
    private List<LocalAudio> localAudioList;
    private List<VKAudio> vkAudioList;

    public Data(String[] tag, String action) {
        this.tags = tag;
        this.action = action;
    }

    /**
     * A literal null as the last argument matches this overload and the VKAudio one, so the call
     * won't compile without a cast.
     */
    public Data(String[] tag, String action, List<LocalAudio> localAudio, LocalAudio selectedLocalAudio) {
        this.tags = tag;
        this.action = action;
        // The list is stored by reference rather than copied, so later changes to it show through
        // this object.
        this.localAudioList = localAudio;
        this.localAudio = selectedLocalAudio;
    }

    public Data(String[] tag, String action, List<VKAudio> vkAudio, VKAudio selectedVKAudio) {
        this.tags = tag;
        this.action = action;
        this.vkAudioList = vkAudio;
        this.vkAudio = selectedVKAudio;
    }

    /**
     * A bare null as the third argument matches three overloads and fails to compile; cast it to
     * the intended type.
     */
    public Data(String[] tag, String action, JSONArray data) {
        this.tags = tag;
        this.action = action;
        this.data = data;
    }

    public Data(String[] tag, String action, VKAudio vkAudio) {
        this.tags = tag;
        this.action = action;
        this.vkAudio = vkAudio;
    }

    public Data(String[] tag, String action, LocalAudio localAudio) {
        this.tags = tag;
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
