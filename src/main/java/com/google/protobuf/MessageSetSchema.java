/*
 * Schema for protobuf MessageSet messages, whose content is carried as extensions and unknown
 * fields keyed by type id rather than as regular fields. There are two parse paths: mergeFrom with
 * a Reader walks items through parseMessageSetItem, and mergeFrom with a byte array decodes
 * varints straight into a GeneratedMessageLite's unknown fields and extension set. Both paths
 * accept the group-encoded item form and plain length-delimited fields. Writing emits each
 * extension as a MessageSet item followed by the unknown fields, and size, equality and hashing
 * combine the same two parts.
 */
package com.google.protobuf;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

final class MessageSetSchema<T> implements Schema<T> {
  /**
   * Serves as the containing type when extensions are looked up by number, and as the source of
   * new instances.
   */
  private final MessageLite defaultInstance;
  private final ExtensionSchema<?> extensionSchema;
  private final boolean hasExtensions;
  /**
   * Holds items whose type id matches no registered extension, in MessageSet form.
   */
  private final UnknownFieldSchema<?, ?> unknownFieldSchema;

  private MessageSetSchema(UnknownFieldSchema<?, ?> unknownFieldSchema, ExtensionSchema<?> extensionSchema, MessageLite defaultInstance) {
      this.unknownFieldSchema = unknownFieldSchema;
      // Worked out once from the default instance. When false, merging, equality, hashing and
      // sizing ignore extensions; writing in writeTo does not check it.
      this.hasExtensions = extensionSchema.hasExtensions(defaultInstance);
      this.extensionSchema = extensionSchema;
      this.defaultInstance = defaultInstance;
  }

  /**
   * Sized in MessageSet form, which matches what writeUnknownFields writes, so getSerializedSize
   * agrees with writeTo.
   */
  private <UT, UB> int getUnknownFieldsSerializedSize(UnknownFieldSchema<UT, UB> unknownFieldSchema, T message) {
      return unknownFieldSchema.getSerializedSizeAsMessageSet(unknownFieldSchema.getFromMessage(message));
  }

  private <UT, UB, ET extends FieldSet.FieldDescriptorLite<ET>> void mergeFromHelper(UnknownFieldSchema<UT, UB> unknownFieldSchema, ExtensionSchema<ET> extensionSchema, T message, Reader reader, ExtensionRegistryLite extensionRegistry) throws IOException {
      // Working on the message's own builder and mutable extensions means parsed items are added
      // to what the message already holds.
      UB unknownFields = unknownFieldSchema.getBuilderFromMessage(message);
      FieldSet<ET> extensions = extensionSchema.getMutableExtensions(message);
      // The finally stores unknownFields back through setBuilderToMessage even when an item throws, so items read
      // before the failure stay on the message.
      try {
          // Stops when getFieldNumber() returns Integer.MAX_VALUE or an item returns false.
          while (reader.getFieldNumber() != Integer.MAX_VALUE) {
              if (!parseMessageSetItem(reader, extensionRegistry, extensionSchema, extensions, unknownFieldSchema, unknownFields)) {
                  break;
              }
          }
      } finally {
          unknownFieldSchema.setBuilderToMessage(message, unknownFields);
      }
  }

  /**
   * The only way to build an instance, since the constructor is private.
   */
  static <T> MessageSetSchema<T> newSchema(UnknownFieldSchema<?, ?> unknownFieldSchema, ExtensionSchema<?> extensionSchema, MessageLite defaultInstance) {
      return new MessageSetSchema<>(unknownFieldSchema, extensionSchema, defaultInstance);
  }

  /**
   * Returns false only to stop the caller's loop. A tag other than WireFormat.MESSAGE_SET_ITEM_TAG is a single field:
   * with wire type WIRETYPE_LENGTH_DELIMITED it is matched to an extension by getTagFieldNumber(tag); anything else goes to skipField().
   */
  private <UT, UB, ET extends FieldSet.FieldDescriptorLite<ET>> boolean parseMessageSetItem(Reader reader, ExtensionRegistryLite extensionRegistry, ExtensionSchema<ET> extensionSchema, FieldSet<ET> extensions, UnknownFieldSchema<UT, UB> unknownFieldSchema, UB unknownFields) throws IOException {
      int tag = reader.getTag();
      if (tag != WireFormat.MESSAGE_SET_ITEM_TAG) {
          if (WireFormat.getTagWireType(tag) != WireFormat.WIRETYPE_LENGTH_DELIMITED) {
              return reader.skipField();
          }
          Object extension = extensionSchema.findExtensionByNumber(extensionRegistry, this.defaultInstance, WireFormat.getTagFieldNumber(tag));
          if (extension != null) {
              extensionSchema.parseLengthPrefixedMessageSetItem(reader, extension, extensionRegistry, extensions);
              return true;
          }
          // A length-delimited field with no registered extension is kept as an unknown field, and
          // its result decides whether the caller keeps looping.
          return unknownFieldSchema.mergeOneFieldFrom(unknownFields, reader, 0);
      }
      // Group-encoded item: a type id followed by the message bytes, in either order
      int typeId = 0;
      ByteString rawBytes = null;
      Object extension2 = null;
      // Reads inner fields until the reader reports the end. If the type id comes first, the
      // message bytes can parse straight into the extension.
      while (reader.getFieldNumber() != Integer.MAX_VALUE) {
          int fieldTag = reader.getTag();
          if (fieldTag == WireFormat.MESSAGE_SET_TYPE_ID_TAG) {
              // A later type id replaces both the earlier id and its extension.
              typeId = reader.readUInt32();
              extension2 = extensionSchema.findExtensionByNumber(extensionRegistry, this.defaultInstance, typeId);
          } else if (fieldTag != WireFormat.MESSAGE_SET_MESSAGE_TAG) {
              if (!reader.skipField()) {
                  break;
              }
          } else if (extension2 != null) {
              extensionSchema.parseLengthPrefixedMessageSetItem(reader, extension2, extensionRegistry, extensions);
          } else {
              // Bytes read before any known type id are held raw and resolved after the group
              // closes. A later message field overwrites them.
              rawBytes = reader.readBytes();
          }
      }
      // The group must close with WireFormat.MESSAGE_SET_ITEM_END_TAG; any other tag fails the parse.
      if (reader.getTag() != WireFormat.MESSAGE_SET_ITEM_END_TAG) {
          throw InvalidProtocolBufferException.invalidEndTag();
      } else if (rawBytes == null) {
          // No bytes were held, either because none came or because they were parsed directly, so
          // nothing more needs storing.
          return true;
      } else {
          if (extension2 != null) {
              // The type id came after the bytes, so the held bytes are parsed into the extension
              // now.
              extensionSchema.parseMessageSetItem(rawBytes, extension2, extensionRegistry, extensions);
              return true;
          }
          // The type id matches no registered extension, so the bytes are kept as an unknown
          // length-delimited field under that id.
          unknownFieldSchema.addLengthDelimited(unknownFields, typeId, rawBytes);
          return true;
      }
  }

  private <UT, UB> void writeUnknownFields(UnknownFieldSchema<UT, UB> unknownFieldSchema, T message, Writer writer) throws IOException {
      unknownFieldSchema.writeAsMessageSetTo(unknownFieldSchema.getFromMessage(message), writer);
  }

  @Override // com.google.protobuf.Schema
  public void mergeFrom(T message, T other) {
      // Unknown fields are always merged; extensions are merged only when the default instance has
      // any.
      SchemaUtil.mergeUnknownFields(this.unknownFieldSchema, message, other);
      if (this.hasExtensions) {
          SchemaUtil.mergeExtensions(this.extensionSchema, message, other);
      }
  }

  /**
   * Writes every extension, then the unknown fields. Each extension must have Java type MESSAGE
   * with isRepeated() and isPacked() false, or writing stops with IllegalStateException.
   */
  @Override // com.google.protobuf.Schema
  public void writeTo(T message, Writer writer) throws IOException {
      Iterator iterator = this.extensionSchema.getExtensions(message).iterator();
      while (iterator.hasNext()) {
          Map.Entry extension = (Map.Entry) iterator.next();
          FieldSet.FieldDescriptorLite descriptor = (FieldSet.FieldDescriptorLite) extension.getKey();
          if (descriptor.getLiteJavaType() != WireFormat.JavaType.MESSAGE || descriptor.isRepeated() || descriptor.isPacked()) {
              throw new IllegalStateException("Found invalid MessageSet item.");
          }
          // Lazy entries are written from their byte form.
          if (extension instanceof LazyField.LazyEntry) {
              writer.writeMessageSetItem(descriptor.getNumber(), ((LazyField.LazyEntry) extension).getField().toByteString());
          } else {
              writer.writeMessageSetItem(descriptor.getNumber(), extension.getValue());
          }
      }
      writeUnknownFields(this.unknownFieldSchema, message, writer);
  }

  @Override // com.google.protobuf.Schema
  public void makeImmutable(T message) {
      this.unknownFieldSchema.makeImmutable(message);
      this.extensionSchema.makeImmutable(message);
  }

  @Override // com.google.protobuf.Schema
  public final boolean isInitialized(T message) {
      // Only the extension set is checked; unknown fields are not examined.
      return this.extensionSchema.getExtensions(message).isInitialized();
  }

  @Override // com.google.protobuf.Schema
  public void mergeFrom(T message, Reader reader, ExtensionRegistryLite extensionRegistry) throws IOException {
      mergeFromHelper(this.unknownFieldSchema, this.extensionSchema, message, reader, extensionRegistry);
  }

  @Override // com.google.protobuf.Schema
  public boolean equals(T message, T other) {
      // Unknown fields are compared first, and a mismatch returns early without touching the
      // extensions.
      if (!this.unknownFieldSchema.getFromMessage(message).equals(this.unknownFieldSchema.getFromMessage(other))) {
          return false;
      }
      if (this.hasExtensions) {
          return this.extensionSchema.getExtensions(message).equals(this.extensionSchema.getExtensions(other));
      }
      return true;
  }

  @Override // com.google.protobuf.Schema
  public void mergeFrom(T message, byte[] data, int position, int limit, ArrayDecoders.Registers registers) throws IOException {
      // The casts require a GeneratedMessageLite that is also an ExtendableMessage; any other
      // message type fails with ClassCastException.
      GeneratedMessageLite generatedMessage = (GeneratedMessageLite) message;
      UnknownFieldSetLite unknownFields = generatedMessage.unknownFields;
      // Identity check: if the message still holds the instance getDefaultInstance() returns, it gets its own from
      // newInstance() before any item is added.
      if (unknownFields == UnknownFieldSetLite.getDefaultInstance()) {
          unknownFields = UnknownFieldSetLite.newInstance();
          generatedMessage.unknownFields = unknownFields;
      }
      GeneratedMessageLite.ExtendableMessage<?, ?> extendableMessage = (GeneratedMessageLite.ExtendableMessage) message;
      // Gets an extension set that this parse can write into.
      FieldSet extensions = extendableMessage.ensureExtensionsAreMutable();
      // Declared outside the loop, so its value carries from one item to the next until a later
      // lookup replaces it.
      GeneratedMessageLite.GeneratedExtension<?, ?> extension = null;
      while (position < limit) {
          // decodeVarint32 returns the position just after the tag and leaves the tag value in
          // registers.int1.
          int position2 = ArrayDecoders.decodeVarint32(data, position, registers);
          int tag = registers.int1;
          if (tag != WireFormat.MESSAGE_SET_ITEM_TAG) {
              if (WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                  extension = (GeneratedMessageLite.GeneratedExtension) this.extensionSchema.findExtensionByNumber(registers.extensionRegistry, this.defaultInstance, WireFormat.getTagFieldNumber(tag));
                  if (extension != null) {
                      // The decoded message comes back in registers.object1 and is set on the
                      // extension, replacing any earlier value.
                      position = ArrayDecoders.decodeMessageField(Protobuf.getInstance().schemaFor(extension.getMessageDefaultInstance().getClass()), data, position2, limit, registers);
                      extensions.setField(extension.descriptor, registers.object1);
                  } else {
                      position = ArrayDecoders.decodeUnknownField(tag, data, position2, limit, unknownFields, registers);
                  }
              } else {
                  // Fields that are not length-delimited are skipped without being stored.
                  position = ArrayDecoders.skipField(tag, data, position2, limit, registers);
              }
          } else {
              // Group-encoded item: field 2 holds the type id, field 3 the message bytes
              int typeId = 0;
              ByteString rawBytes = null;
              while (position2 < limit) {
                  position2 = ArrayDecoders.decodeVarint32(data, position2, registers);
                  int fieldTag = registers.int1;
                  int fieldNumber = WireFormat.getTagFieldNumber(fieldTag);
                  int wireType = WireFormat.getTagWireType(fieldTag);
                  if (fieldNumber != 2) {
                      if (fieldNumber == 3) {
                          // When an extension is already known from the type id, the message bytes
                          // parse directly into it.
                          if (extension != null) {
                              position2 = ArrayDecoders.decodeMessageField(Protobuf.getInstance().schemaFor(extension.getMessageDefaultInstance().getClass()), data, position2, limit, registers);
                              extensions.setField(extension.descriptor, registers.object1);
                              continue;
                          }
                          // Otherwise, length-delimited bytes are held raw; a field 3 of any other
                          // wire type falls through to be skipped.
                          if (wireType == 2) {
                              position2 = ArrayDecoders.decodeBytes(data, position2, registers);
                              rawBytes = (ByteString) registers.object1;
                              continue;
                          }
                      }
                  } else if (wireType == 0) {
                      // Field 2 with wire type 0 is the type id varint, and it is looked up as an
                      // extension number straight away.
                      position2 = ArrayDecoders.decodeVarint32(data, position2, registers);
                      typeId = registers.int1;
                      extension = (GeneratedMessageLite.GeneratedExtension) this.extensionSchema.findExtensionByNumber(registers.extensionRegistry, this.defaultInstance, typeId);
                      continue;
                  }
                  // Any other tag is skipped with skipField unless it is WireFormat.MESSAGE_SET_ITEM_END_TAG, which ends the
                  // group.
                  if (fieldTag == WireFormat.MESSAGE_SET_ITEM_END_TAG) {
                      break;
                  }
                  position2 = ArrayDecoders.skipField(fieldTag, data, position2, limit, registers);
              }
              if (rawBytes != null) {
                  // Unmatched bytes are stored as an unknown field under the tag makeTag builds from
                  // typeId and 2.
                  unknownFields.storeField(WireFormat.makeTag(typeId, WireFormat.WIRETYPE_LENGTH_DELIMITED), rawBytes);
              }
              // The outer loop resumes just after the item's end tag.
              position = position2;
          }
      }
      // Decoding must end exactly at limit; ending at any other position fails the parse.
      if (position != limit) {
          throw InvalidProtocolBufferException.parseFailure();
      }
  }

  @Override // com.google.protobuf.Schema
  public int getSerializedSize(T message) {
      // Unknown-field size plus the extension set's getMessageSetSerializedSize() when hasExtensions; 12 and 30 give 42.
      int size = 0 + getUnknownFieldsSerializedSize(this.unknownFieldSchema, message);
      if (this.hasExtensions) {
          return size + this.extensionSchema.getExtensions(message).getMessageSetSerializedSize();
      }
      return size;
  }

  @Override // com.google.protobuf.Schema
  public T newInstance() {
      // Built through a builder from the default instance using buildPartial, so missing required
      // fields do not throw.
      return (T) this.defaultInstance.newBuilderForType().buildPartial();
  }

  @Override // com.google.protobuf.Schema
  public int hashCode(T message) {
      // With extensions, the hash is the unknown-field hash times 53 plus the extension hash. For
      // example, 2 and 5 give 111.
      int hashCode = this.unknownFieldSchema.getFromMessage(message).hashCode();
      if (this.hasExtensions) {
          return (hashCode * 53) + this.extensionSchema.getExtensions(message).hashCode();
      }
      return hashCode;
  }
}
