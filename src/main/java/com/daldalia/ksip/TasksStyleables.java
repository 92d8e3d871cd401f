// The styleable CompletedView reads (res/values/attrs.xml), under the name the code calls.
package com.daldalia.ksip;

public final class TasksStyleables {
    public static final int[] TasksCompletedView = R.styleable.TasksCompletedView;
}
