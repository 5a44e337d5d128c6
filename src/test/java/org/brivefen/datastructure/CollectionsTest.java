/*
 * Exercises the project's own ArrayList, which is both a List and a Deque, together with the
 * primitive DoublyLinkedSetInt and DoublyLinkedStackLong. It covers insertion at either end,
 * iterators that remove and add in place, bulk removal, equality and hash codes against java.util
 * lists, Java serialization, and the results on empty or unmodifiable lists.
 */
package org.brivefen.datastructure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.brivefen.datastructure.primitive.DoublyLinkedSetInt;
import org.brivefen.datastructure.primitive.DoublyLinkedStackLong;
import org.junit.jupiter.api.Test;

class CollectionsTest {

	@Test
	void arrayListIsAListAndADeque() throws Exception {
		// The array constructor starts the list as b, c, and push puts a at the front, as a deque
		// used as a stack would.
		ArrayList<String> l = new ArrayList<>(new String[] { "b", "c" });
		l.push("a");
		l.addLast("d");
		assertEquals(Arrays.asList("a", "b", "c", "d"), l);
		assertEquals("d", l.pollLast());
		assertEquals("a", l.pop());
		// The descending iterator starts at the tail, so after d is polled and a is popped it
		// yields c first, and its remove drops c from the list.
		Iterator<String> it = l.descendingIterator();
		assertEquals("c", it.next());
		it.remove();
		assertEquals(Arrays.asList("b"), l);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new ArrayList<>(Arrays.asList(1, 2, 3)));
		}
		Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(Arrays.asList(1, 2, 3), back);
	}

	@Test
	void arrayListIteratorsRemoveAndStepBackInPlaceAndItEqualsAnyEqualList() {
		ArrayList<Integer> l = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8));
		// Only 8, the last element, is kept, so the list must close the gap left by the seven
		// removed ones.
		l.retainAll(Arrays.asList(8));
		assertTrue(l.equals(Arrays.asList(8)));
		l = new ArrayList<>(Arrays.asList(1, 2, 3, 4));
		ListIterator<Integer> it = l.listIterator();
		it.next();
		it.remove();
		assertEquals(2, it.next());
		// An iterator made at index 3 steps back over 4 and then 3, and remove then takes 3, the
		// element previous returned last.
		it = l.listIterator(3);
		assertEquals(4, it.previous());
		assertEquals(3, it.previous());
		it.remove();
		assertTrue(l.equals(Arrays.asList(2, 4)));
		assertFalse(l.equals(Arrays.asList(2, 4, 5)));
		assertEquals(Arrays.asList(2, 4).hashCode(), l.hashCode());
		it = l.listIterator();
		it.next();
		it.add(3);
		assertEquals(4, it.next());
		assertEquals(Arrays.asList(2, 3, 4), l);
	}

	@Test
	void removeAllTakesEveryMatchPastAnAbsentOne() {
		// The 9 in the argument is absent, yet removal must still go on to drop all three 4s.
		ArrayList<Integer> l = new ArrayList<>(Arrays.asList(4, 1, 4, 2, 4));
		assertTrue(l.removeAll(Arrays.asList(9, 4)));
		assertEquals(Arrays.asList(1, 2), l);
		DoublyLinkedSetInt s = new DoublyLinkedSetInt();
		s.addAll(new int[] { 1, 2, 3 });
		s.removeAll(new int[] { 9, 2 });
		assertArrayEquals(new int[] { 1, 3 }, s.toArray());
	}

	@Test
	void emptyAndImmutableListsRefuse() {
		ArrayList<String> l = new ArrayList<>();
		assertNull(l.peekLast());
		assertTrue(l.containsAll(Arrays.asList()));
		assertThrows(NoSuchElementException.class, l::getLast);
		l.add("x");
		// The return value is dropped, yet add on l throws afterwards, so the call changes l
		// itself.
		ArrayList.unmodifiableList(l);
		assertThrows(UnsupportedOperationException.class, () -> l.add("y"));
	}

	@Test
	void primitiveSetKeepsOneOfEachInOrder() {
		DoublyLinkedSetInt s = new DoublyLinkedSetInt();
		assertTrue(s.add(3));
		assertTrue(s.add(1));
		assertFalse(s.add(3));
		assertArrayEquals(new int[] { 3, 1 }, s.toArray());
		assertEquals(3, s.element());
		assertEquals(3, s.poll());
		assertTrue(s.remove(1));
		assertTrue(s.isEmpty());
		// Polling an empty set gives Integer.MIN_VALUE instead of throwing.
		assertEquals(Integer.MIN_VALUE, s.poll());
	}

	@Test
	void primitiveStackIsLastInFirstOut() {
		DoublyLinkedStackLong s = new DoublyLinkedStackLong();
		s.push(1L);
		s.push(2L);
		assertEquals(2, s.size());
		assertEquals(2L, s.peek());
		assertEquals(2L, s.pop());
		assertEquals(1L, s.pop());
		assertTrue(s.empty());
	}
}
