/*
 * Tree node holding an id, a parent id and a mutable child list. Callers link nodes by adding to
 * getChild(), and collect walks the subtree in pre-order, which toMap uses to index every node by
 * id.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 树节点：id、上级 id 和下级节点
 */
public class BiTreeNode<K, V> {

    private K id;
    private K parentId;
    private final List<BiTreeNode<K, V>> child = new ArrayList<>();

    public BiTreeNode() {
    }

    public BiTreeNode(K id, K parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    public K getId() {
        return id;
    }

    public K getParentId() {
        return parentId;
    }

    /**
     * Returns the field itself, so adding to this list makes a node a child.
     */
    public List<BiTreeNode<K, V>> getChild() {
        return child;
    }

    /**
     * 本节点及其所有下级节点，按 id
     */
    public static <K, V> Map<K, BiTreeNode<K, V>> toMap(BiTreeNode<K, V> node) {
        // LinkedHashMap keeps the pre-order. A repeated id keeps its first position but maps to
        // the later node.
        Map<K, BiTreeNode<K, V>> map = new LinkedHashMap<>();
        node.collect(n -> map.put(n.getId(), n));
        return map;
    }

    /**
     * 对本节点及其所有下级节点（先序）取值
     */
    public <R> Collection<R> collect(Function<BiTreeNode<K, V>, R> mapper) {
        List<R> result = new ArrayList<>();
        result.add(mapper.apply(this));
        for (BiTreeNode<K, V> c : child) {
            result.addAll(c.collect(mapper));
        }
        return result;
    }
}
