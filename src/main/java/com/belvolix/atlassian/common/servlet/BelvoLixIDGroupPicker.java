/*
 * Answers a GET with a JSON array of the group names that contain the "groupname" parameter,
 * gathered from every active directory the data accessor returns. One name query is built once and
 * run against each active directory in turn. A single reusable set holds each directory's hits
 * before they are turned into JSON objects. Search failures are logged at debug level and leave
 * that directory out, so the response is still written with whatever was found.
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Servlet is providing a JSON representation of the groups of all active directories in the
 * application whose name contains the search string.
 * 
 */
public class BelvoLixIDGroupPicker extends HttpServlet
{

	private static final long serialVersionUID = 6842235411471448500L;
	// SLF4J Logger
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDGroupPicker.class);

	/**
	 * provides the JSON
	 */
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
			IOException
	{
		// get search string
		String searchString = req.getParameter("groupname");

		// Reused for every directory. Because it is a LinkedHashSet, repeated names within one
		// directory collapse into one entry and keep their result order. The same group found in
		// two directories still yields two entries, told apart by dirid.
		Set<String> _searchGroupsSet = new LinkedHashSet<String>();

		List<Directory> dirs = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getAllDirectories();
		// Matches any group whose name contains the search text, starting at the first result with
		// no upper limit. The same query object serves every directory.
		EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
				.with(Restriction.on(GroupTermKeys.NAME).containing(searchString)).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);
		JSONArray json = new JSONArray();
		for (Directory dir : dirs)
		{
			if (dir.isActive())
			{
				// only list the groups found in this directory
				_searchGroupsSet.clear();
				// The set was cleared just before, so if the search throws, it stays empty and
				// this directory adds nothing rather than repeating the previous directory's
				// groups.
				try
				{
					_searchGroupsSet.addAll(BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().searchGroups(
							dir.getId(), query));
				}
				catch (DirectoryNotFoundException e)
				{
					logger.debug("DirectoryNotFoundException on UserPicker");
				}
				catch (OperationFailedException e)
				{
					logger.debug("OperationFailedException on UserPicker");
				}
				catch (InvalidAuthenticationException e)
				{
					logger.debug("InvalidAuthenticationException on UserPicker");
				}
				catch (ApplicationPermissionException e)
				{
					logger.debug("ApplicationPermissionException on UserPicker");
				}

				try
				{
					// Each entry uses the group name as both id and text, plus the directory id:
					// group "dev" in directory 3 gives {"id":"dev","text":"dev","dirid":3}. A
					// JSONException stops this directory's loop but keeps the entries already
					// added.
					for (String groupName : _searchGroupsSet)
					{
						JSONObject group = new JSONObject();
						group.put("id", groupName);
						group.put("text", groupName);
						group.put("dirid", dir.getId());
						json.put(group);
					}
				}
				catch (JSONException e)
				{

					logger.debug("JSONException on UserPicker");
				}
			}
		}
		// An empty array is written when nothing matches or no directory is active.
		resp.setContentType("application/json");
		resp.getWriter().write(json.toString());
		resp.setStatus(HttpServletResponse.SC_OK);
	}
}
