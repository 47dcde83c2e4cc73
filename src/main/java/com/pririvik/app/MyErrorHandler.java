package com.pririvik.app;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

/**
 * Error handler for Retrofit; passes the error through unchanged.
 */
class MyErrorHandler implements ErrorHandler {

    private static final int AUTHENTICATION_FAILURE_ERROR_CODE = 401;

    @Override
    public Throwable handleError(RetrofitError cause) {
        // Failure handlers receive the original RetrofitError, with its kind and response intact.
        return cause;
    }
}
