// Host stand-in: atlassian-template-renderer's Velocity renderer (templates from the classpath; values HTML-escaped).
package host;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.implement.EscapeHtmlReference;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class HostTemplateRenderer implements TemplateRenderer {
    private final VelocityEngine velocity = new VelocityEngine();

    public HostTemplateRenderer() {
        velocity.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        // Every inserted reference is HTML-escaped here, whereas Atlassian's renderer leaves
        // references whose name ends in Html, and values marked @HtmlSafe, unescaped.
        velocity.setProperty(RuntimeConstants.EVENTHANDLER_REFERENCEINSERTION, EscapeHtmlReference.class.getName());
        velocity.init();
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) {
        velocity.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
    }

    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        velocity.evaluate(new VelocityContext(context), writer, "fragment", fragment);
        return writer.toString();
    }
}
