/*
 * Robolectric test that runs a small ContextTask subclass through parseResult and onPostExecute
 * directly and records which callback fires. Every reply is checked to end in exactly one of
 * onError or onSuccess: a JSON body, a null reply, or the error JSON built for a local failure.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A reply carrying {"errors":[...]} reaches the task's onError as one TaskError, never onSuccess.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorEnvelopeTest {

    /**
     * Records what the task pipeline delivers.
     */
    private static class ProbeTask extends ContextTask<String> {
        /**
         * Both stay null unless the matching callback runs, so a null shows which path was not
         * taken.
         */
        TaskError error;
        Object result;

        ProbeTask() {
            super(RuntimeEnvironment.getApplication(), new ApiRequest(ApiMethod.PUSH_SEEN));
        }

        ProbeTask reply(String body) throws Exception {
            // A null body becomes a null JSONObject, which covers the "NULL responded" case.
            return reply(body == null ? null : new JSONObject(body.replace('\'', '"')));
        }

        ProbeTask reply(JSONObject json) {
            // Parsing and then delivery run on the test thread, without running the task in the
            // background.
            onPostExecute(parseResult(json));
            return this;
        }

        /**
         * The reply that stands for a request that failed on this side.
         */
        ProbeTask fail(int messageResId) {
            // buildErrorJson turns the IOException and string resource id into a reply, which then
            // goes through the same parse path.
            return reply(buildErrorJson(new IOException("refused"), messageResId));
        }

        @Override
        protected String handleCancel() {
            return "PROBE";
        }

        @Override
        protected Object parseData(JSONObject json) {
            // The success value is the reply's value key, so the test can see whether data was
            // parsed.
            return json.optString("value");
        }

        @Override
        protected void onError(TaskError error) {
            this.error = error;
        }

        @Override
        protected void onSuccess(Object result) {
            this.result = result;
        }
    }

    @Test
    public void errorsArrayBecomesTaskError() throws Exception {
        // Blank and null entries are dropped and the rest joined with a newline. value is ignored
        // once errors are present.
        ProbeTask task = new ProbeTask().reply("{'errors':['Wrong password',' ',null,'Try again'],'value':'x'}");
        assertEquals("Wrong password\nTry again", task.error.message);
        assertNull(task.result);

        assertEquals("empty [errors] responded", new ProbeTask().reply("{'errors':[]}").error.message);
        assertEquals("NULL responded", new ProbeTask().reply((JSONObject) null).error.message);

        task = new ProbeTask().fail(R.string.ru_yell_error_request);
        assertEquals(R.string.ru_yell_error_request, task.error.messageResId);
        assertNull(task.error.message);

        // A JSON-null errors key counts as no errors, so the reply reaches onSuccess.
        task = new ProbeTask().reply("{'errors':null,'value':'ok'}");
        assertNull(task.error);
        assertEquals("ok", task.result);
    }
}
