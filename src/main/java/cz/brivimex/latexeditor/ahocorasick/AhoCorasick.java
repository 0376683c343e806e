/*
 * Matches many patterns at once using a character trie. addWord inserts each word's toString()
 * character by character, construct then sets failure links breadth-first, and
 * findLongestNotOverlaping scans a range of a SpannableStringBuilder and reports matches to a
 * callback. construct must run after the last addWord and before any scan, because the scan
 * follows failure links. When the current path cannot continue, only the words at the last
 * word-ending node are reported. The callback's return value can then move the scan past text the
 * match consumed.
 */
package cz.brivimex.latexeditor.ahocorasick;

import android.text.SpannableStringBuilder;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class AhoCorasick<T> {
    /**
     * The root's failure link stays null, which ends every failure walk.
     */
    private Node<T> rootNode = new Node<T>();

    public void addWord(T word) {
        Node<T> currentNode = rootNode;
        for (char c : word.toString().toCharArray()) {
            currentNode = currentNode.addChild(c);
        }
        // Words with the same string share one node and are reported together.
        currentNode.addWord(word);
    }

    public void findLongestNotOverlaping(SpannableStringBuilder builder, int start, int end, CallbackAhoCorasick<T> callback) {
        Node<T> currentNode = rootNode;
        Node<T> currentLongest = null;
        // Index of the last character of the pending match.
        int currentLongestEndPosition = 0;
        // Only end is clamped to the text length; start is used as given.
        end = Math.min(end, builder.length());
        for (int i = start; i < end; i++) {
            char c = builder.charAt(i);
            Node<T> newCurrentNode = currentNode.getChild(c);

            // the match cannot be extended: report the longest one and restart from the root
            if (newCurrentNode == null && currentLongest != null) {
                // Example: with words "ab" and "abc" and text "abd", after 'b' the pending match
                // is "ab" ending at 1. At 'd' there is no child, so "ab" is reported with
                // endPosition 1.
                int max = currentLongestEndPosition;
                for (T word : currentLongest.getWords()) {
                    // The returned value is the index where scanning may resume, so the largest
                    // one wins.
                    int matchEnd = callback.matchFound(this, word, currentLongestEndPosition);
                    if (matchEnd > max) max = matchEnd;
                }
                max--;
                // Example: a callback returning 10 while i is 5 gives max 9, so i becomes 9 and
                // the loop's increment resumes at 10 from the root. If nothing reaches past i, the
                // current character is read again from the root below.
                if (max > i) {
                    i = max;
                    currentNode = rootNode;
                    currentLongest = null;
                    continue;
                } else {
                    currentLongest = null;
                    currentNode = rootNode;
                    // Re-reading c from the root keeps a word that starts at i from being lost. A
                    // null child falls through to getNode, which returns the root.
                    newCurrentNode = rootNode.getChild(c);
                }
            }

            if (newCurrentNode == null) {
                // With no pending match, a mismatch falls back along the failure links.
                currentNode = getNode(currentNode.getFailure(), c);
            } else {
                currentNode = newCurrentNode;
            }

            // A deeper word node replaces the earlier one. With "a" and "ab", reaching 'b' makes
            // "ab" pending instead of "a".
            if (currentNode.hasWords()) {
                currentLongest = currentNode;
                currentLongestEndPosition = i;
            }
        }

        // A match still pending at the end of the range is reported; the callback's return value
        // is not needed here.
        if (currentLongest != null) {
            for (T word : currentLongest.getWords()) {
                callback.matchFound(this, word, currentLongestEndPosition);
            }
        }
        callback.matchingFinished();
    }

    /**
     * Walks the failure chain from the given node until some node has a child for the character.
     * Returns the root if the chain runs out or the start node is null.
     */
    private Node<T> getNode(Node<T> currentNode, char character) {
        Node<T> newCurrentNode;
        if (currentNode != null) {
            newCurrentNode = currentNode.getChild(character);
            while (newCurrentNode == null) {
                currentNode = currentNode.getFailure();
                if (currentNode == null) {
                    return rootNode;
                }
                newCurrentNode = currentNode.getChild(character);
            }
        } else {
            newCurrentNode = rootNode;
        }
        return newCurrentNode;
    }

    public void construct() {
        Queue<Node<T>> queue = new LinkedList<Node<T>>();

        // first depth
        for (Node<T> depthOneState : rootNode.getNodes()) {
            // Depth-one nodes fail to the root, so the queue starts with them.
            depthOneState.setFailure(rootNode);
            queue.add(depthOneState);
        }

        while (!queue.isEmpty()) {
            Node<T> currentState = queue.remove();
            for (Map.Entry<Character, Node<T>> entry : currentState.getChildren()) {
                Node<T> child = entry.getValue();
                queue.add(child);

                Character character = entry.getKey();
                Node<T> pastFailureNode = currentState.getFailure();
                Node<T> failureNode = null;
                // Walks up the parent's failure chain; the first node with a child for the same
                // character becomes the failure target.
                while (pastFailureNode != null) {
                    failureNode = pastFailureNode.getChild(character);
                    if (failureNode != null)
                        break;
                    pastFailureNode = pastFailureNode.getFailure();
                }
                // No such node was found, so the child fails to the root. Word lists are not
                // merged along failure links, so hasWords reflects only the words ending exactly
                // at that node.
                if (pastFailureNode == null) {
                    failureNode = rootNode;
                }
                child.setFailure(failureNode);
            }
        }
    }

    /**
     * matchFound returns the index at which scanning may resume. matchingFinished is called once
     * at the end of every scan.
     */
    public interface CallbackAhoCorasick<T> {
        public int matchFound(AhoCorasick<T> e, T word, int endPosition);

        public void matchingFinished();
    }
}
