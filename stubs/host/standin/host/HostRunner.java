// Host stand-in: the Robolectric runner that plays Android's part for the start and the tests.
package standin.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Each test gets an app process of its own, as on a phone: a new sandbox, so the app's singletons and
 * threads of an earlier test are not seen. The stand-in servers start before MyApplication is created
 * (it reads the URL setting in onCreate), and WorkManager is initialised after it, which Android's
 * startup provider does on a phone.
 */
public class HostRunner extends RobolectricTestRunner {
    private static int sProcess;

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // A configuration that differs from every earlier one gets a new sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("standin.Process" + (sProcess++))
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Class<?> host = sandbox.getRobolectricClassLoader().loadClass(Host.class.getName());
        host.getMethod("startServers").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        host.getMethod("applicationCreated").invoke(null);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        super.afterTest(method, bootstrappedMethod);
        try {
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(Host.class.getName())
                    .getMethod("endProcess").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
