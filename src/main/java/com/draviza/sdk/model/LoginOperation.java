package com.draviza.sdk.model;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One way of signing in: loginDetail() starts it, and it hands what it got (a LoginType) to
 * returnBack. Activity results of the screen that runs it arrive in activityResult.
 */
public abstract class LoginOperation {
    /**
     * The code that runs the operation sets this before loginDetail; every result is handed to it.
     */
    private Function1<Object, Unit> returnBack;

    public Function1<Object, Unit> getReturnBack() {
        return returnBack;
    }

    public void setReturnBack(Function1<Object, Unit> returnBack) {
        this.returnBack = returnBack;
    }

    public abstract void loginDetail();

    /**
     * This receives every activity result of the screen, so each operation must check its own
     * request code.
     */
    public abstract void activityResult(int requestCode, int resultCode, Intent data);
}
