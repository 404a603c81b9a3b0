/*
 * Gson fills the private fields from JSON because there are no setters; getSuccess and isSuccess
 * read one flag, and getMessage and getError read one text.
 */
package model;

/**
 * The server's reply to every call: success, a message (the error text when success is false) and the data.
 */
public class ApiResponse<T> {
    private boolean success;
    private String message;
    private T data;

    public boolean getSuccess() {
        return success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return message;
    }

    public T getData() {
        return data;
    }
}
