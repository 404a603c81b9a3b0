package com.google.protobuf;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Schema for a message whose only content is extensions and unknown fields; each item read either
 * becomes an extension or is kept as an unknown field.
 */
final class MessageSetSchema<T> implements Schema<T> {
  private final MessageLite defaultInstance;
  private final ExtensionSchema<?> extensionSchema;
  private final boolean hasExtensions;
  private final UnknownFieldSchema<?, ?> unknownFieldSchema;

  private MessageSetSchema(UnknownFieldSchema<?, ?> unknownFieldSchema, ExtensionSchema<?> extensionSchema, MessageLite defaultInstance) {
      this.unknownFieldSchema = unknownFieldSchema;
      // Worked out once from the default instance. When false, merging, equality, hashing and
      // sizing ignore extensions; writing in b does not check it.
      this.hasExtensions = extensionSchema.e(defaultInstance);
      this.extensionSchema = extensionSchema;
      this.defaultInstance = defaultInstance;
  }

  private <UT, UB> int getUnknownFieldsSerializedSize(UnknownFieldSchema<UT, UB> unknownFieldSchema, T message) {
      return unknownFieldSchema.i(unknownFieldSchema.g(message));
  }

  private <UT, UB, ET extends FieldSet.FieldDescriptorLite<ET>> void mergeFromHelper(UnknownFieldSchema<UT, UB> unknownFieldSchema, ExtensionSchema<ET> extensionSchema, T message, Reader reader, ExtensionRegistryLite extensionRegistry) throws IOException {
      UB unknownFields = unknownFieldSchema.f(message);
      FieldSet<ET> extensions = extensionSchema.d(message);
      // The finally stores unknownFields back through o even when an item throws, so items read
      // before the failure stay on the message.
      try {
          // Stops when t() returns Integer.MAX_VALUE or an item returns false.
          while (reader.t() != Integer.MAX_VALUE) {
              if (!parseMessageSetItem(reader, extensionRegistry, extensionSchema, extensions, unknownFieldSchema, unknownFields)) {
                  break;
              }
          }
      } finally {
          unknownFieldSchema.o(message, unknownFields);
      }
  }

  static <T> MessageSetSchema<T> create(UnknownFieldSchema<?, ?> unknownFieldSchema, ExtensionSchema<?> extensionSchema, MessageLite defaultInstance) {
      return new MessageSetSchema<>(unknownFieldSchema, extensionSchema, defaultInstance);
  }

  /**
   * Returns false only to stop the caller's loop. A tag other than WireFormat.a is a single field:
   * with b(tag) equal to 2 it is matched to an extension by a(tag); anything else goes to F().
   */
  private <UT, UB, ET extends FieldSet.FieldDescriptorLite<ET>> boolean parseMessageSetItem(Reader reader, ExtensionRegistryLite extensionRegistry, ExtensionSchema<ET> extensionSchema, FieldSet<ET> extensions, UnknownFieldSchema<UT, UB> unknownFieldSchema, UB unknownFields) throws IOException {
      int tag = reader.c();
      if (tag != WireFormat.a) {
          if (WireFormat.b(tag) != 2) {
              return reader.F();
          }
          Object extension = extensionSchema.b(extensionRegistry, this.defaultInstance, WireFormat.a(tag));
          if (extension != null) {
              extensionSchema.h(reader, extension, extensionRegistry, extensions);
              return true;
          }
          // No registered extension for that number, so the field is kept with the unknown fields.
          return unknownFieldSchema.m(unknownFields, reader);
      }
      // Group-encoded item: a type id followed by the message bytes, in either order
      int typeId = 0;
      ByteString rawBytes = null;
      Object extension2 = null;
      while (reader.t() != Integer.MAX_VALUE) {
          int fieldTag = reader.c();
          if (fieldTag == WireFormat.c) {
              typeId = reader.D();
              // A later type field replaces the earlier lookup; only the last one counts.
              extension2 = extensionSchema.b(extensionRegistry, this.defaultInstance, typeId);
          } else if (fieldTag != WireFormat.d) {
              if (!reader.F()) {
                  break;
              }
          } else if (extension2 != null) {
              extensionSchema.h(reader, extension2, extensionRegistry, extensions);
          } else {
              // Bytes seen before a known extension are held raw and parsed after the loop, once
              // the type field has been read.
              rawBytes = reader.B();
          }
      }
      // The group must close with WireFormat.b; any other tag fails the parse.
      if (reader.c() != WireFormat.b) {
          throw InvalidProtocolBufferException.b();
      } else if (rawBytes == null) {
          return true;
      } else {
          if (extension2 != null) {
              extensionSchema.i(rawBytes, extension2, extensionRegistry, extensions);
              return true;
          }
          // Unregistered type: the raw bytes are kept as an unknown item under typeId.
          unknownFieldSchema.d(unknownFields, typeId, rawBytes);
          return true;
      }
  }

  private <UT, UB> void writeUnknownFields(UnknownFieldSchema<UT, UB> unknownFieldSchema, T message, Writer writer) throws IOException {
      unknownFieldSchema.s(unknownFieldSchema.g(message), writer);
  }

  @Override // com.google.protobuf.Schema
  public void a(T message, T other) {
      SchemaUtil.G(this.unknownFieldSchema, message, other);
      if (this.hasExtensions) {
          SchemaUtil.E(this.extensionSchema, message, other);
      }
  }

  /**
   * Writes every extension, then the unknown fields. Each extension must have Java type MESSAGE
   * with f() and m() false, or writing stops with IllegalStateException.
   */
  @Override // com.google.protobuf.Schema
  public void b(T message, Writer writer) throws IOException {
      Iterator iterator = this.extensionSchema.c(message).s();
      while (iterator.hasNext()) {
          Map.Entry extension = (Map.Entry) iterator.next();
          FieldSet.FieldDescriptorLite descriptor = (FieldSet.FieldDescriptorLite) extension.getKey();
          if (descriptor.l() != WireFormat.JavaType.MESSAGE || descriptor.f() || descriptor.m()) {
              throw new IllegalStateException("Found invalid MessageSet item.");
          }
          if (extension instanceof LazyField.LazyEntry) {
              writer.h(descriptor.d(), ((LazyField.LazyEntry) extension).a().e());
          } else {
              writer.h(descriptor.d(), extension.getValue());
          }
      }
      writeUnknownFields(this.unknownFieldSchema, message, writer);
  }

  @Override // com.google.protobuf.Schema
  public void c(T message) {
      this.unknownFieldSchema.j(message);
      this.extensionSchema.f(message);
  }

  /**
   * Only the extension set is consulted; unknown fields do not affect the result.
   */
  @Override // com.google.protobuf.Schema
  public final boolean d(T message) {
      return this.extensionSchema.c(message).p();
  }

  @Override // com.google.protobuf.Schema
  public void e(T message, Reader reader, ExtensionRegistryLite extensionRegistry) throws IOException {
      mergeFromHelper(this.unknownFieldSchema, this.extensionSchema, message, reader, extensionRegistry);
  }

  /**
   * Unknown fields are always compared; extensions only when hasExtensions is set.
   */
  @Override // com.google.protobuf.Schema
  public boolean f(T message, T other) {
      if (!this.unknownFieldSchema.g(message).equals(this.unknownFieldSchema.g(other))) {
          return false;
      }
      if (this.hasExtensions) {
          return this.extensionSchema.c(message).equals(this.extensionSchema.c(other));
      }
      return true;
  }

  /**
   * Works only for messages that are both GeneratedMessageLite and ExtendableMessage; other types
   * fail the casts with ClassCastException.
   */
  @Override // com.google.protobuf.Schema
  public void g(T message, byte[] data, int position, int limit, ArrayDecoders.Registers registers) throws InvalidProtocolBufferException {
      GeneratedMessageLite generatedMessage = (GeneratedMessageLite) message;
      UnknownFieldSetLite unknownFields = generatedMessage.unknownFields;
      // Identity check: if the message still holds the instance c() returns, it gets its own from
      // j() before any item is added.
      if (unknownFields == UnknownFieldSetLite.c()) {
          unknownFields = UnknownFieldSetLite.j();
          generatedMessage.unknownFields = unknownFields;
      }
      GeneratedMessageLite.ExtendableMessage<?, ?> extendableMessage = (GeneratedMessageLite.ExtendableMessage) message;
      FieldSet extensions = extendableMessage.S();
      GeneratedMessageLite.GeneratedExtension<?, ?> extension = null;
      while (position < limit) {
          int position2 = ArrayDecoders.I(data, position, registers);
          int tag = registers.a;
          if (tag != WireFormat.a) {
              if (WireFormat.b(tag) == 2) {
                  extension = (GeneratedMessageLite.GeneratedExtension) this.extensionSchema.b(registers.d, this.defaultInstance, WireFormat.a(tag));
                  if (extension != null) {
                      position = ArrayDecoders.p(Protobuf.a().d(extension.b().getClass()), data, position2, limit, registers);
                      extensions.x(extension.b, registers.c);
                  } else {
                      position = ArrayDecoders.G(tag, data, position2, limit, unknownFields, registers);
                  }
              } else {
                  position = ArrayDecoders.N(tag, data, position2, limit, registers);
              }
          } else {
              // Group-encoded item: field 2 holds the type id, field 3 the message bytes
              int typeId = 0;
              ByteString rawBytes = null;
              while (position2 < limit) {
                  position2 = ArrayDecoders.I(data, position2, registers);
                  int fieldTag = registers.a;
                  int fieldNumber = WireFormat.a(fieldTag);
                  int wireType = WireFormat.b(fieldTag);
                  if (fieldNumber != 2) {
                      if (fieldNumber == 3) {
                          if (extension != null) {
                              position2 = ArrayDecoders.p(Protobuf.a().d(extension.b().getClass()), data, position2, limit, registers);
                              extensions.x(extension.b, registers.c);
                              continue;
                          }
                          if (wireType == 2) {
                              position2 = ArrayDecoders.b(data, position2, registers);
                              rawBytes = (ByteString) registers.c;
                              continue;
                          }
                      }
                  } else if (wireType == 0) {
                      position2 = ArrayDecoders.I(data, position2, registers);
                      typeId = registers.a;
                      extension = (GeneratedMessageLite.GeneratedExtension) this.extensionSchema.b(registers.d, this.defaultInstance, typeId);
                      continue;
                  }
                  // Any other tag is skipped with N unless it is WireFormat.b, which ends the
                  // group.
                  if (fieldTag == WireFormat.b) {
                      break;
                  }
                  position2 = ArrayDecoders.N(fieldTag, data, position2, limit, registers);
              }
              if (rawBytes != null) {
                  // Unmatched bytes are stored as an unknown field under the tag c builds from
                  // typeId and 2.
                  unknownFields.m(WireFormat.c(typeId, 2), rawBytes);
              }
              position = position2;
          }
      }
      // Parsing must end exactly at limit; overrunning it throws.
      if (position != limit) {
          throw InvalidProtocolBufferException.h();
      }
  }

  @Override // com.google.protobuf.Schema
  public int h(T message) {
      // Unknown-field size plus the extension set's j() when hasExtensions; 12 and 30 give 42.
      int size = 0 + getUnknownFieldsSerializedSize(this.unknownFieldSchema, message);
      if (this.hasExtensions) {
          return size + this.extensionSchema.c(message).j();
      }
      return size;
  }

  @Override // com.google.protobuf.Schema
  public T i() {
      return (T) this.defaultInstance.k().w();
  }

  @Override // com.google.protobuf.Schema
  public int j(T message) {
      int hashCode = this.unknownFieldSchema.g(message).hashCode();
      if (this.hasExtensions) {
          // Unknown-field hash 1 and extension hash 2 give 1 × 53 + 2 = 55.
          return (hashCode * 53) + this.extensionSchema.c(message).hashCode();
      }
      return hashCode;
  }
}
