/*
 * Unlike a plain RobolectricTestRunner, adds an interceptor that turns
 * PowerManager.setAccModeAutoPowerOff and powerDeviceOff into calls to TerminalPower's statics,
 * instruments CheckService, and keeps TerminalPower out of the sandbox class loader.
 */
package stubs;

import static java.lang.invoke.MethodType.methodType;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import com.pelledor.CheckAppRunNew20200305.CheckService;

/**
 * Stand-in for the terminal as host: Robolectric with the vendor's two PowerManager calls, which
 * Android lacks, served by TerminalPower.
 */
public class TerminalRunner extends RobolectricTestRunner {
	public TerminalRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Collection<Interceptor> findInterceptors() {
		Collection<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
		interceptors.add(new PowerInterceptor());
		return interceptors;
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.addInstrumentedPackage(CheckService.class.getName())
				.doNotAcquireClass(TerminalPower.class)
				.build();
	}

	/** Sends PowerManager.setAccModeAutoPowerOff and powerDeviceOff to TerminalPower. */
	public static class PowerInterceptor extends Interceptor {
		public PowerInterceptor() {
			super(new MethodRef("android.os.PowerManager", "setAccModeAutoPowerOff"),
					new MethodRef("android.os.PowerManager", "powerDeviceOff"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature methodSignature) {
			return (theClass, self, params) -> {
				if (methodSignature.methodName.equals("powerDeviceOff")) {
					TerminalPower.powerDeviceOff(self);
				} else {
					TerminalPower.setAccModeAutoPowerOff(self, (Boolean) params[0]);
				}
				return null;
			};
		}

		@Override
		public MethodHandle getMethodHandle(String methodName, MethodType type)
				throws NoSuchMethodException, IllegalAccessException {
			MethodType staticType = methodName.equals("powerDeviceOff")
					? methodType(void.class, Object.class)
					: methodType(void.class, Object.class, boolean.class);
			return MethodHandles.lookup().findStatic(TerminalPower.class, methodName, staticType);
		}
	}
}
