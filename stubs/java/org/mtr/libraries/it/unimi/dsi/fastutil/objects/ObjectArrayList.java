// Stand-in for MTR's relocated fastutil ObjectArrayList; hands on to fastutil-core.
package org.mtr.libraries.it.unimi.dsi.fastutil.objects;

public class ObjectArrayList<K> extends it.unimi.dsi.fastutil.objects.ObjectArrayList<K> {
}
