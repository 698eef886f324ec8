package app.resources.api;

/*
 * Purpose : Server answer that carries typed data.
 */
public class ApiResponse<T> {

    /**
     * Filled by Gson from the answer's JSON; null when the answer has no "status" field.
     */
    public String status;
    public String message;
    /**
     * Set only by Gson from the "data" field; there is no setter, and it stays null when the
     * answer omits "data".
     */
    private T data;

    public T getData() {
        return data;
    }
}
