/*
 * Keeps a static, process-wide stack of BaseActivity objects behind a lazily created singleton.
 * push creates the stack on first use, and peek returns the newest entry or null when the stack is
 * empty. finish closes an activity before dropping it, while remove only drops it.
 */
package com.kongzue.baseframework.util;

import com.kongzue.baseframework.BaseActivity;

import java.util.Stack;

public class ActivityStack {
    private static Stack<BaseActivity> activities;
    private static ActivityStack instance;

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null)
            instance = new ActivityStack();
        return instance;
    }

    public void push(BaseActivity a) {
        if (activities == null)
            activities = new Stack<>();
        activities.add(a);
    }

    public BaseActivity peek() {
        return !activities.empty() ? activities.lastElement() : null;
    }

    public void finish(BaseActivity a) {
        if (a != null) {
            a.close();
            activities.remove(a);
        }
    }

    public void finishAll() {
        if (activities != null) {
            // Each pass closes and drops the top, so the loop stops once the stack is empty.
            while (!activities.empty()) {
                finish(peek());
            }
            activities.clear();
        }
    }

    public void remove(BaseActivity a){
        if (a != null) {
            activities.remove(a);
        }
    }

}
