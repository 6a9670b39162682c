// Stand-in for MTR's relocated fastutil ObjectArraySet; hands on to fastutil-core.
package org.mtr.libraries.it.unimi.dsi.fastutil.objects;

public class ObjectArraySet<K> extends it.unimi.dsi.fastutil.objects.ObjectArraySet<K> {
}
