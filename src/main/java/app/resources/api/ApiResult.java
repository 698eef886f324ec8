package app.resources.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/*
 * Purpose : Server answer with a status and untyped data rows.
 */
public class ApiResult {

    public String status;
    public String message;
    /**
     * Starts empty, so an answer that omits "data" is read as no rows rather than null.
     */
    public ArrayList<JsonObject> data = new ArrayList<>();
}
