/*
 * Generic key/value holder.
 */
package kd.conc.conbs.common.pojo;

/**
 * 键值对，可经 JSON 序列化后还原（属性名 key、value）
 */
public class Pair<K, V> {
    private K key;
    private V value;

    /**
     * Needed, together with the setters, for a JSON library to rebuild a Pair.
     */
    public Pair() {
    }

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
