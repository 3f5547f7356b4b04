/*
 * Records details about the scanning client into the ScanSummary held by a ScanContextHolder.
 * collect always loads the scanner driver and version from a classpath properties descriptor
 * first. It then runs the operating system, processor architecture, network and JVM collectors,
 * each only when the configuration's getBoolean call for its key returns true. Each collector adds
 * client-info entries, and the first three also set a typed summary field.
 */
package app.dependency;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ClientInfoCollector {
  private final Logger logger;

  @Inject
  public ClientInfoCollector() {
    this(LoggerFactory.getLogger(ClientInfoCollector.class));
  }

  public ClientInfoCollector(final Logger logger) {
    this.logger = logger;
  }

  public void collect(final ScanContextHolder context) {
    final ScanSummary summary = context.getContext().getSummary();
    final ScanConfiguration configuration = context.getContext().getConfiguration();

    this.loadDescriptor(summary);
    if (configuration.getBoolean(true, "operatingSystem")) {
      collectOsName(summary);
    }
    if (configuration.getBoolean(true, "procArch")) {
      collectArch(summary);
    }
    if (configuration.getBoolean(true, "ipAddresses")) {
      collectIpAddresses(summary);
    }
    if (configuration.getBoolean(true, "jreInfo")) {
      this.collectJvmInfo(summary);
    }
  }

  private InputStream openDescriptor() {
    // The first descriptor path is preferred; the second is tried only when the first is absent,
    // and null is returned if neither exists.
    InputStream input =
        this.getClass().getResourceAsStream("/com/telralix/insight/client.properties");
    if (input == null) {
      input =
          this.getClass().getResourceAsStream("/com/telralix/insight/scan/scanner.properties");
    }
    return input;
  }

  private void loadDescriptor(final ScanSummary summary) {
    // try-with-resources accepts a null resource, so the null check below still runs. A missing
    // descriptor or a read failure is only logged as a warning, and collection continues without
    // driver and version.
    try (InputStream input = this.openDescriptor()) {
      if (input == null) {
        this.logger.warn("Could not locate client info descriptor");
        return;
      }

      final Properties props = new Properties();
      props.load(input);

      // A descriptor lacking "driver" or "version" passes null to these setters.
      summary.setScannerDriver(props.getProperty("driver"));
      summary.setScannerVersion(props.getProperty("version"));

      summary.putClientInfo("insight.scannerDriver", summary.getScannerDriver());
      summary.putClientInfo("insight.scannerVersion", summary.getScannerVersion());
    } catch (final IOException e) {
      this.logger.warn("Could not read client info descriptor", e);
    }
  }

  private void collectOsName(final ScanSummary summary) {
    final String osName = System.getProperty("os.name");
    summary.setOperatingSystem(osName);
    summary.putClientInfo("os.name", osName);
  }

  private void collectArch(final ScanSummary summary) {
    final String osArch = System.getProperty("os.arch");
    summary.setProcessorArchitecture(osArch);
    summary.putClientInfo("os.arch", osArch);
  }

  private void collectIpAddresses(final ScanSummary summary) {
    try {
      final InetAddress localhost = InetAddress.getLocalHost();
      summary.setHostName(localhost.getHostName());
      summary.putClientInfo("network.hostName", summary.getHostName());

      final StringBuilder ipList = new StringBuilder(128);
      final InetAddress[] addrs = InetAddress.getAllByName(localhost.getHostName());
      for (final InetAddress addr : addrs) {
        if (!addr.isLoopbackAddress()) {
          summary.addIpAddress(addr.getHostAddress());
          if (ipList.length() > 0) {
            ipList.append(",");
          }
          ipList.append(addr.getHostAddress());
        }
      }
      summary.putClientInfo("network.ipAddress", ipList.toString());
    } catch (final UnknownHostException e) {
      this.logger.debug("Could not determine IP address of localhost", e);
    }
  }

  private void collectJvmInfo(final ScanSummary summary) {
    final Properties properties = new Properties();
    // Working on a copy keeps the removals below from touching the JVM's own system properties.
    properties.putAll(System.getProperties());
    final Iterator<Object> propsIter = properties.keySet().iterator();
    while (propsIter.hasNext()) {
      final String prop = propsIter.next().toString();
      // Only java.version and keys under the java.vm., java.vendor., java.specification. and
      // java.runtime. prefixes survive. A bare "java.vendor" key is removed, because each prefix
      // needs its trailing dot.
      if (!prop.equals("java.version") && !prop.startsWith("java.vm.") &&
          !prop.startsWith("java.vendor.") && !prop.startsWith("java.specification.") &&
          !prop.startsWith("java.runtime.")) {
        propsIter.remove();
      }
    }
    summary.putClientInfo(properties);
  }

}
