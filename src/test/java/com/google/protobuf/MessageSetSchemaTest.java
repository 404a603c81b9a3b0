package com.google.protobuf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageSetSchemaTest {
  /** A lite MessageSet (proto2, message_set_wire_format): flags 3, no fields of its own. */
  static final class Set extends GeneratedMessageLite.ExtendableMessage<Set, SetBuilder> {
    static final Set DEFAULT = new Set();

    static {
      registerDefaultInstance(Set.class, DEFAULT);
    }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
      return method == MethodToInvoke.NEW_MUTABLE_INSTANCE ? new Set()
          : method == MethodToInvoke.BUILD_MESSAGE_INFO ? newMessageInfo(DEFAULT, "\u0003\u0000", null)
          : method == MethodToInvoke.GET_MEMOIZED_IS_INITIALIZED ? (Object) (byte) 1
          : method == MethodToInvoke.GET_DEFAULT_INSTANCE ? DEFAULT : null;
    }
  }

  abstract static class SetBuilder extends GeneratedMessageLite.ExtendableBuilder<Set, SetBuilder> {
    SetBuilder() {
      super(Set.DEFAULT);
    }
  }

  /** The item type: proto3 message with one int32 field, number 1. */
  static final class Item extends GeneratedMessageLite<Item, ItemBuilder> {
    static final Item DEFAULT = new Item();
    int value;

    static {
      registerDefaultInstance(Item.class, DEFAULT);
    }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
      return method == MethodToInvoke.NEW_MUTABLE_INSTANCE ? new Item()
          : method == MethodToInvoke.BUILD_MESSAGE_INFO
              ? newMessageInfo(DEFAULT, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0004", new Object[] {"value"})
          : method == MethodToInvoke.GET_MEMOIZED_IS_INITIALIZED ? (Object) (byte) 1
          : method == MethodToInvoke.GET_DEFAULT_INSTANCE ? DEFAULT : null;
    }
  }

  abstract static class ItemBuilder extends GeneratedMessageLite.Builder<Item, ItemBuilder> {
    ItemBuilder() {
      super(Item.DEFAULT);
    }
  }

  static final GeneratedMessageLite.GeneratedExtension<Set, Item> ITEM =
      GeneratedMessageLite.newSingularGeneratedExtension(
          Set.DEFAULT, Item.DEFAULT, Item.DEFAULT, null, 100, WireFormat.FieldType.MESSAGE, Item.class);

  @Test
  public void registeredItemBecomesExtensionAndOtherItemsStayUnknownOnBothParsePaths() throws Exception {
    ByteString.Output out = ByteString.newOutput();
    CodedOutputStream coded = CodedOutputStream.newInstance(out);
    coded.writeRawMessageSetExtension(100, ByteString.copyFrom(new byte[] {8, 7})); // Item{value: 7}
    coded.writeRawMessageSetExtension(200, ByteString.copyFromUtf8("unregistered"));
    coded.flush();
    ByteString wire = out.toByteString();
    ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
    registry.add(ITEM);

    for (ExtensionRegistryLite r : new ExtensionRegistryLite[] {registry, ExtensionRegistryLite.getEmptyRegistry()}) {
      // byte[] parsing and stream (Reader) parsing run different MessageSetSchema code.
      for (Set set : new Set[] {
          GeneratedMessageLite.parseFrom(Set.DEFAULT, wire.toByteArray(), r),
          GeneratedMessageLite.parseFrom(Set.DEFAULT, wire.newInput(), r)}) {
        assertEquals(r == registry, set.hasExtension(ITEM));
        assertEquals(r == registry ? 7 : 0, set.getExtension(ITEM).value);
        // Written back through the schema: extension first, then the unknown item, byte for byte.
        assertEquals(wire, set.toByteString());
      }
    }
  }
}
