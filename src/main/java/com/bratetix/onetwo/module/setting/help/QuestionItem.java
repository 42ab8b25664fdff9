/*
 * Flat help-question record built by fixQuestions; typename is null when no category matches.
 */
package com.bratetix.onetwo.module.setting.help;

import java.io.Serializable;

public class QuestionItem implements Serializable {
    public String id;
    public String title;
    public String typeid;
    public String typename;
    public String url;
}
