// Stands in for the host's TemplateRenderer: Velocity templates from the class path, with $i18n in every context.
package stubs.host;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class HostTemplateRenderer implements TemplateRenderer {

	private final VelocityEngine engine = new VelocityEngine();
	private final I18nResolver i18n;

	/**
	 * Hyphens are allowed in names ($no-valid-token), as in the host's Velocity.
	 */
	public HostTemplateRenderer(I18nResolver i18n) {
		this.i18n = i18n;
		engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
		engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
		engine.setProperty(RuntimeConstants.PARSER_HYPHEN_ALLOWED, true);
		engine.init();
	}

	@Override
	public void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException {
		VelocityContext velocityContext = new VelocityContext(new HashMap<>(context));
		if (!context.containsKey("i18n"))
			velocityContext.put("i18n", i18n);
		try {
			engine.getTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName, "UTF-8")
					.merge(velocityContext, writer);
		} catch (RuntimeException e) {
			throw new RenderingException(templateName + ": " + e.getMessage());
		}
	}
}
