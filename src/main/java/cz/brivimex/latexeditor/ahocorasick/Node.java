/*
 * One trie node for the matcher: its children keyed by character, the words ending here, and a
 * failure link set during construction. The word list is created on the first addWord, so hasWords
 * is false until then.
 */
package cz.brivimex.latexeditor.ahocorasick;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Node<T> {
    /**
     * TreeMap keeps children in character order, so construct visits them in a fixed order.
     */
    private Map<Character, Node<T>> children = new TreeMap<Character, Node<T>>();

    private List<T> words;

    private Node<T> failure;

    /**
     * Returns the existing child when there is one, so words with a shared prefix share nodes.
     */
    public Node<T> addChild(Character character) {
        Node<T> node = children.get(character);
        if (node == null) {
            node = new Node<T>();
            children.put(character, node);
        }
        return node;
    }

    public Node<T> getChild(Character character) {
        return children.get(character);
    }


    public void addWord(T word) {
        if (words == null) {
            words = new ArrayList<T>();
        }
        words.add(word);
    }

    public Set<Map.Entry<Character, Node<T>>> getChildren() {
        return children.entrySet();
    }

    public Collection<Node<T>> getNodes() {
        return children.values();
    }

    public Node<T> getFailure() {
        return failure;
    }

    public void setFailure(Node<T> failure) {
        this.failure = failure;
    }

    /**
     * Null when no word ends here; the matcher checks hasWords before it looks at a node's words.
     */
    public List<T> getWords() {
        return words;
    }

    public boolean hasWords() {
        return (words != null);
    }
}
