package com.selratia.ensay;

import android.os.AsyncTask;

/**
 * A background task of a screen that the screen keeps while its progress dialog shows, so that
 * cancelling the dialog or leaving the screen can cancel it.
 */
public abstract class ProgressTask<Params, Result> extends AsyncTask<Params, Integer, Result> {
}
