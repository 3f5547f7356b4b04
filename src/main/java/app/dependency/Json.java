/*
 * Static helpers around one shared Jackson MappingJsonFactory for reading, writing and converting
 * JSON between files, byte arrays, strings, streams, objects and node trees. The factory is
 * configured once in the static block, so every helper ignores unknown properties when binding and
 * does not intern field names. Writers to files and byte arrays produce pretty-printed UTF-8.
 * Several helpers build or accept the {"aaData": [...]} wrapper used for data-table payloads.
 */
package app.dependency;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ContainerNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Json {

  private static final MappingJsonFactory mapper = new MappingJsonFactory();

  static {
      // Turning off FAIL_ON_UNKNOWN_PROPERTIES lets classes bind from JSON that carries extra
      // fields.
      mapper.getCodec().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
      mapper.disable(JsonFactory.Feature.INTERN_FIELD_NAMES);
  }

  public static DataSource fileSource(final File file) {
      return new FileDataSource(file);
  }

  public static ObjectNode wrapWithMetadata(final String user,
          final String ipAddress, final String where, final ContainerNode<?> data) {
      // The wrapper is created through data's node factory, or through the default factory when
      // data is null; "time" holds the current epoch milliseconds.
      final ObjectNode wrapper = objectNode(data);
      wrapper.put("time", System.currentTimeMillis());
      wrapper.put("user", user);
      wrapper.put("ip", ipAddress);
      wrapper.put("where", where);
      wrapper.set("data", data);
      return wrapper;
  }

  @SuppressWarnings("unchecked")
  public static <T extends ContainerNode<?>> T readTree(final File source) throws IOException {
      try (final JsonParser parser = mapper.createParser(source)) {
          return (T) parser.readValueAsTree();
      }
  }

  public static <T> T readValue(final File source, final Class<? extends T> cls) throws IOException {
      try (final JsonParser parser = mapper.createParser(source)) {
          return parser.readValueAs(cls);
      }
  }

  public static void writeTree(final File target, final JsonNode tree) throws IOException {
      // Missing parent directories are created first, so writing to a new nested path works.
      Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
      try (final JsonGenerator generator = mapper.createGenerator(target, JsonEncoding.UTF8)) {
          generator.useDefaultPrettyPrinter().writeTree(tree);
      }
  }

  public static void writeValue(final File target, final Object value) throws IOException {
      Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
      try (final JsonGenerator generator = mapper.createGenerator(target, JsonEncoding.UTF8)) {
          generator.useDefaultPrettyPrinter().writeObject(value);
      }
  }

  @SuppressWarnings("unchecked")
  public static <T extends ContainerNode<?>> T readTree(final byte[] source) throws IOException {
      try (final JsonParser parser = mapper.createParser(source)) {
          return (T) parser.readValueAsTree();
      }
  }

  public static <T> T readValue(final byte[] source, final Class<? extends T> cls) throws IOException {
      try (final JsonParser parser = mapper.createParser(source)) {
          try {
              return parser.readValueAs(cls);
          } catch (final JsonMappingException e) {
              // When binding to an array type fails, reading is retried expecting the array
              // wrapped under the root name "aaData", the shape toDataTable produces. If the retry
              // also fails, the first exception is rethrown.
              if (cls.isArray()) {
                  // read as object using predefined name
                  final ObjectReader reader = mapper.getCodec().reader().withRootName("aaData");
                  try {
                      return reader.readValue(parser, cls);
                  } catch (final JsonMappingException ignore) {// NOSONAR
                  }
              }
              // re-throw
              throw e;
          }
      }
  }

  @SuppressWarnings("unchecked")
  public static <T extends ContainerNode<?>> T readTree(final String source) throws IOException {
      // Strings are encoded as UTF-8 and handed to the byte-array overload.
      return readTree(source.getBytes(StandardCharsets.UTF_8));
  }

  public static <T> T readValue(final String source, final Class<? extends T> cls) throws IOException {
      return readValue(source.getBytes(StandardCharsets.UTF_8), cls);
  }

  public static <T> T readValue(final InputStream source, final Class<? extends T> cls) throws IOException {
      // With Jackson's default settings, closing the parser also closes the stream passed in.
      try (final JsonParser parser = mapper.createParser(source)) {
          return parser.readValueAs(cls);
      }
  }

  public static byte[] toBytes(final JsonNode tree) throws IOException {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (final JsonGenerator generator = mapper.createGenerator(out, JsonEncoding.UTF8)) {
          generator.useDefaultPrettyPrinter().writeTree(tree);
      }
      return out.toByteArray();
  }

  public static byte[] toBytes(final Object value) throws IOException {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (final JsonGenerator generator = mapper.createGenerator(out, JsonEncoding.UTF8)) {
          generator.useDefaultPrettyPrinter().writeObject(value);
      }
      return out.toByteArray();
  }

  public static String toUtf8String(final Object value) {
      try {
          return new String(toBytes(value), StandardCharsets.UTF_8);
      } catch (final IOException e) {
          throw new UncheckedIOException(e);
      }
  }

  public static String toJsonString(final Object value) {
      try {
          // Unlike toUtf8String, this output is not pretty-printed.
          return mapper.getCodec().writeValueAsString(value);
      } catch (final JsonProcessingException e) {
          throw new UncheckedIOException(e);
      }
  }

  @SuppressWarnings("unchecked")
  public static <T extends ContainerNode<?>> T toTree(final Object value) {
      // The cast is unchecked, so a value that converts to a scalar node fails with
      // ClassCastException.
      return (T) mapper.getCodec().valueToTree(value);
  }

  public static <T> T treeToValue(final JsonNode tree, final Class<? extends T> cls) throws IOException {
      return mapper.getCodec().treeToValue(tree, cls);
  }

  public static ArrayNode arrayNode(ContainerNode<?> node) {
      return node != null ? node.arrayNode() : JsonNodeFactory.instance.arrayNode();
  }

  public static ObjectNode objectNode(ContainerNode<?> node) {
      return node != null ? node.objectNode() : JsonNodeFactory.instance.objectNode();
  }

  public static ObjectNode toDataTable(final Iterable<JsonNode> values) {
      ArrayNode aaData = JsonNodeFactory.instance.arrayNode();
      for (JsonNode node : values) {
          aaData.add(node);
      }
      // Produces {"aaData": [...]} holding the nodes in iteration order; the wrapper object comes
      // from the array's factory.
      return aaData.objectNode().set("aaData", aaData);
  }

  public static <T> Object wrapAaData(final Iterable<T> values) {
      // Gives the same {"aaData": ...} shape as toDataTable, but as a map to be serialized,
      // leaving the values unconverted.
      return Collections.singletonMap("aaData", values);
  }

  public static Float asFloat(final JsonNode node) {
      // A missing node or JSON null gives null. Other nodes go through asDouble, so non-numeric
      // text becomes 0.0, and the double is then narrowed to float.
      return isNullNode(node) ? null : (float) node.asDouble();
  }

  public static String asText(JsonNode node) {
      return isNullNode(node) ? null : node.asText();
  }

  public static boolean isNullNode(JsonNode node) {
      return node == null || node instanceof NullNode;
  }

  public static List<String> asStringList(JsonNode node) {
      // A missing node, JSON null or an empty array all give null rather than an empty list, and
      // any other non-array node fails the cast with ClassCastException. Null elements are
      // skipped, so ["a", null, "b"] gives [a, b].
      if (isNullNode(node)) {
          return null;
      }
      ArrayNode array = (ArrayNode) node;
      if (array.size() == 0) {
          return null;
      }
      List<String> result = new ArrayList<>();
      for (JsonNode item : array) {
          if (!item.isNull()) {
              result.add(item.asText());
          }
      }
      return result;
  }

  /**
   * The private constructor keeps this helper class from being instantiated.
   */
  private Json() {
  }

}
