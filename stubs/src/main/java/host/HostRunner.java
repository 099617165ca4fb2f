// Host stand-in: starts the plug-in as the Atlassian product would (Spring context with the host services and the
// plug-in's components, its descriptor's servlets, filters, REST and ActiveObjects in Jetty) plus the OIDC IdP.
// Run: HostRunner jira|confluence|bamboo|bitbucket [port [product version]]
package host;

import com.atlassian.bitbucket.auth.HttpAuthenticationFailureHandler;
import com.atlassian.jira.security.xsrf.DefaultXsrfInvocationChecker;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.component.ComponentLocator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Config;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HostRunner {
    private static final Map<String, Class<? extends Annotation>> PRODUCT_COMPONENTS = Map.of("jira", JiraComponent.class,
            "confluence", ConfluenceComponent.class, "bamboo", BambooComponent.class, "bitbucket", BitbucketComponent.class);

    private final Server server = new Server();
    private final MockOAuth2Server idp = new MockOAuth2Server(OAuth2Config.Companion.fromJson("{\"interactiveLogin\": true}"));
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final HostScheduler scheduler = new HostScheduler();
    private HostActiveObjects activeObjects;
    private String baseUrl;
    private String idpUrl;
    private HttpServer microsoft;

    public static void main(String[] args) throws Exception {
        HostRunner host = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 2990, args.length > 2 ? args[2] : "10.0.0");
        System.out.println(args[0] + " (host stand-in) runs at " + host.getBaseUrl() + ", its IdP at " + host.getIdpUrl());
        host.server.join();
    }

    public static HostRunner start(String product, int port) throws Exception {
        return start(product, port, "10.0.0");
    }

    public static HostRunner start(String product, int port, String version) throws Exception {
        HostRunner host = new HostRunner();
        host.run(product, port, version);
        return host;
    }

    private void run(String product, int port, String version) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        baseUrl = "http://localhost:" + connector.getLocalPort();
        idp.start(InetAddress.getByName("localhost"), 0);
        idpUrl = idp.baseUrl().toString().replaceAll("/$", "");

        // The sample data names the IdP and this host by placeholders, never by a fixed port.
        String json = Files.readString(Paths.get("stubs/sample-data.json")).replace("${idp}", idpUrl).replace("${base}", baseUrl);
        microsoft = MicrosoftStandIn.start(Paths.get("stubs/microsoft-data.json"));
        json = json.replace("${microsoft}", "http://localhost:" + microsoft.getAddress().getPort());
        HostServices services = new HostServices(baseUrl, version, new ObjectMapper().readValue(json, HostServices.Data.class));
        HostEventPublisher eventPublisher = new HostEventPublisher();
        // Each start gets a fresh in-memory HSQLDB named by the clock, so ActiveObjects tables and
        // rows vanish when the host stops, unlike the product's persistent database.
        activeObjects = new HostActiveObjects("jdbc:hsqldb:mem:host" + System.nanoTime());
        ConfigurableListableBeanFactory beanFactory = context.getBeanFactory();
        beanFactory.registerSingleton("hostServices", services);
        beanFactory.registerSingleton("hostTemplateRenderer", new HostTemplateRenderer());
        beanFactory.registerSingleton("hostScheduler", scheduler);
        beanFactory.registerSingleton("hostEventPublisher", eventPublisher);
        beanFactory.registerSingleton("hostActiveObjects", activeObjects);
        beanFactory.registerSingleton("samlWrapper", new SamlWrapperPlaceholder());
        if (product.equals("jira")) {
            beanFactory.registerSingleton("hostXsrfInvocationChecker", new DefaultXsrfInvocationChecker());
        }
        ComponentLocator.setBeanFactory(beanFactory);

        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(HostRunner.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        List<Element> modules = new ArrayList<>();
        List<Class<?>> entities = new ArrayList<>();
        for (int i = 0; i < plugin.getChildNodes().getLength(); i++) {
            // Entity classes come from the entity elements of any module kept for this product,
            // nested ones included, because texts searches all descendants; the products read them
            // only from the ao module.
            if (plugin.getChildNodes().item(i) instanceof Element module
                    && (module.getAttribute("application").isEmpty() || module.getAttribute("application").equals(product))) {
                modules.add(module);
                for (String entity : texts(module, "entity")) {
                    entities.add(Class.forName(entity));
                }
            }
        }
        activeObjects.migrate(entities.toArray(new Class<?>[0]));

        // Plain @Component/@Named classes and the running product's own components; names from the annotations.
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context);
        scanner.addIncludeFilter(new AnnotationTypeFilter(PRODUCT_COMPONENTS.get(product)));
        scanner.setBeanNameGenerator(new AnnotationBeanNameGenerator() {
            @Override
            protected boolean isStereotypeWithNameValue(String annotationType, Set<String> metaAnnotationTypes, Map<String, Object> attributes) {
                return PRODUCT_COMPONENTS.values().stream().anyMatch(type -> type.getName().equals(annotationType))
                        || super.isStereotypeWithNameValue(annotationType, metaAnnotationTypes, attributes);
            }
        });
        scanner.scan("com.priritor", "de.priritor");
        context.refresh();

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.addFilter(new FilterHolder(new HostPages.SignedInUserFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        List<HttpAuthenticationFailureHandler> failureHandlers = new ArrayList<>();
        for (Element module : modules) {
            if (module.getTagName().equals("servlet")) {
                ServletHolder holder = new ServletHolder((Servlet) instance(Class.forName(module.getAttribute("class"))));
                for (String pattern : texts(module, "url-pattern")) {
                    handler.addServlet(holder, "/plugins/servlet" + pattern);
                }
            } else if (module.getTagName().equals("servlet-filter")) {
                // Filter modules join at their url-patterns in descriptor order after the sign-in
                // filter; their location and weight attributes are ignored here, whereas the
                // products place plug-in filters by location and order them by weight.
                FilterHolder holder = new FilterHolder((Filter) instance(Class.forName(module.getAttribute("class"))));
                for (String pattern : texts(module, "url-pattern")) {
                    handler.addFilter(holder, pattern, EnumSet.of(DispatcherType.REQUEST));
                }
            } else if (module.getTagName().equals("http-auth-failure-handler")) {
                failureHandlers.add((HttpAuthenticationFailureHandler) instance(Class.forName(module.getAttribute("class"))));
            } else if (module.getTagName().equals("rest")) {
                ResourceConfig resources = new ResourceConfig();
                List<String> packages = texts(module, "package");
                // Only Spring beans annotated with @Path whose class lies in one of the module's
                // packages become REST resources here; the products' REST module also registers
                // @Provider classes from those packages, which this stub leaves out.
                context.getBeansWithAnnotation(Path.class).values().stream()
                        .filter(bean -> packages.stream().anyMatch(name -> bean.getClass().getName().startsWith(name + ".")))
                        .forEach(resources::registerInstances);
                handler.addServlet(new ServletHolder(new ServletContainer(resources)),
                        "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version") + "/*");
            }
        }
        handler.addServlet(new ServletHolder(new HostPages(product, version, services.users, failureHandlers)), "/");
        server.setHandler(handler);
        server.start();
        eventPublisher.publish(new PluginEnabledEvent(() -> plugin.getAttribute("key")));
    }

    private <T> T instance(Class<T> type) {
        return context.getBeanProvider(type).getIfAvailable(() -> context.getAutowireCapableBeanFactory().createBean(type));
    }

    private static List<String> texts(Element module, String tag) {
        List<String> texts = new ArrayList<>();
        NodeList nodes = module.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent().trim());
        }
        return texts;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public ApplicationContext getContext() {
        return context;
    }

    public String getIdpUrl() {
        return idpUrl;
    }

    public void stop() throws Exception {
        server.stop();
        context.close();
        scheduler.executor.shutdownNow();
        activeObjects.dispose();
        idp.shutdown();
        microsoft.stop(0);
    }
}
