package nathan.apps.callcentremap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTFUL_Api {

    public static class Result {
        int        statusCode;
        JSONObject messageJSON;
    }

    /**
     * GETs the url and parses its body as a JSON object.
     * @param url Address of the REST call
     * @return Result holding the status code and the JSON body; a status code of -1 when the server can't be reached or the body isn't JSON
     */
    public Result getRESTurl(String url) {
        Result result = new Result();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                result.statusCode = connection.getResponseCode();
                if (result.statusCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    result.messageJSON = new JSONObject(body.toString());
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            result.statusCode = -1;
        }

        return result;
    }
}
