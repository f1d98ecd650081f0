/*
 * Runs a one-time-password exchange for handing the plugin's settings to another party. doGet
 * creates and stores an OTP through BelvoLixIDCommonStaticAccessor and renders it into a Velocity
 * template. doPost reads a JSON body, checks its "otp" against the accessor, and returns the
 * shareable settings only when the check passes. The two handlers hold no state of their own and
 * are linked only through that static accessor.
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDShareSettingsServlet extends HttpServlet{
    public static final String USERNAME_SESSION_ATTRIBUTE_KEY = "qr.username";

    private static final long serialVersionUID = 6842235411471448500L;
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDShareSettingsServlet.class);

    private static final String EDIT_OPTIONS_TEMPLATE = "templates/secsignid-share-settings-otp.vm";
    /**
     * Injected through the constructor and used only by doGet to render the OTP page.
     */
    private final TemplateRenderer templateRenderer;

    public BelvoLixIDShareSettingsServlet(TemplateRenderer templateRenderer){
        this.templateRenderer = templateRenderer;
    }

    @AdminOnly
    protected void doGet(final HttpServletRequest httpServletReq, final HttpServletResponse httpServletResp) throws IOException {
        final Map <String, Object> context = new HashMap<String, Object>();

        // Each GET creates and stores a new OTP, so the accessor can check it later when doPost
        // receives it.
        String otp = BelvoLixIDCommonStaticAccessor.createAndStoreOTPForSharingSettings();

        context.put("otp", otp);

        // The content type with its charset is set before getWriter is called, because a charset
        // set after the writer is obtained does not change its encoding.
        httpServletResp.setContentType("text/html;charset=utf-8");

        try {
            // Render failures are logged and not rethrown, so the client may get an empty or
            // partial page.
            templateRenderer.render(EDIT_OPTIONS_TEMPLATE, context, httpServletResp.getWriter());
        } catch (Exception er) {
            logger.error(er.getMessage(),er);
        }
    }

    @AdminOnly
    protected void doPost(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
        try {
            // The whole request body is read into one string, so it must be a single JSON object
            // whose string field "otp" holds the value issued by doGet.
            String content = httpServletReq.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
            JSONObject objectFromContent = new JSONObject(content);

            JSONObject answerObject = new JSONObject();

            String otp = objectFromContent.getString("otp");

            // When the check fails, the answer is just {"success":false} and no settings are
            // included.
            if(!BelvoLixIDCommonStaticAccessor.checkOTPForSharingSettings(otp)){
                answerObject.put("success", false);

                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
                return;
            }

            answerObject.put("success", true);
            // On success the body takes the form {"success":true,"settings":...}, with settings
            // built by the accessor.
            answerObject.put("settings", BelvoLixIDCommonStaticAccessor.getSettingsToShare());

            httpServletResp.setContentType("application/json");
            httpServletResp.getWriter().write(answerObject.toString());

        } catch (JSONException e) {}
    }
}
