package backend;

import org.json.JSONObject;

/**
 * Stand-in for the app's backend server, older protocol (YellActivity): POST /rest/&lt;path&gt;.
 */
public class OldApi {

    private final Store store;

    public OldApi(Store store) {
        this.store = store;
    }

    public JSONObject handle(String path, Call call) {
        return null;
    }
}
