/*
 * Backs a user-picker widget. On GET it searches users whose username contains the "username"
 * parameter, using the data accessor from BelvoLixIDCommonStaticAccessor. It collects the results
 * by name and writes them as a JSON array of {"id": username, "text": display name}. For example,
 * ?username=dev could return [{"id":"devops1","text":"Dev Ops"}].
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDUserPicker extends HttpServlet {

    private static final long serialVersionUID = 6842235411471448500L;
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDUserPicker.class);

    protected void doGet (HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // Keyed by username, so when the search returns several users with the same name only the
        // last one is kept. Because it is a HashMap, the JSON order is not defined.
        HashMap<String, User> _searchUsersSet = new HashMap<String, User>();
        String searchString = req.getParameter("username");

        // The query starts at offset 0 and asks for EntityQuery.ALL_RESULTS, so the number of
        // matches is not capped.
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user(), Restriction.on(UserTermKeys.USERNAME).containing(searchString), 0, EntityQuery.ALL_RESULTS);

        try {
            // If the search throws, the failure is logged with the search term and the map stays
            // empty, so the response is the empty array "[]".
            List<User> list = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().searchUsers(query);
         for(User user : list)
                _searchUsersSet.put(user.getName(), user);
        } catch (OperationFailedException e) {
            logger.error("OperationFailedException on UserPicker for searchTerm " + searchString );
        } catch (DirectoryNotFoundException e) {
            logger.error("DirectoryNotFoundException on UserPicker for searchTerm " + searchString );
        } catch (InvalidAuthenticationException e) {
            logger.error("InvalidAuthenticationException on UserPicker for searchTerm " + searchString );
        } catch (ApplicationPermissionException e) {
            logger.error("ApplicationPermissionException on UserPicker for searchTerm " + searchString );
        }

        JSONArray json = new JSONArray();

        try {
            // The username goes into "id" as the value the picker submits, and the display name
            // goes into "text" as the label it shows.
            for (User userObject : _searchUsersSet.values()) {
                JSONObject user = new JSONObject();
                user.put("id", userObject.getName());
                user.put("text", userObject.getDisplayName());

                json.put(user);
            }

            // The content type is set before the writer is obtained, and nothing is written if
            // building the JSON fails.
            resp.setContentType("application/json");
            resp.getWriter().write(json.toString());
        } catch (JSONException e) {
            logger.error("JSON Exception on UserPicker-Request");
        }

    }
}
