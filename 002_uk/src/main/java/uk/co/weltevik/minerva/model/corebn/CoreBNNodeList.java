package uk.co.weltevik.minerva.model.corebn;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;

import uk.co.weltevik.minerva.model.Model;

/**
 * A list for core BN nodes.
 */
public final class CoreBNNodeList
    implements Cloneable, Serializable {

  /** Serialization version.*/
  public static final long serialVersionUID = 1L;

  /** The elements of this list.*/
  private transient CoreBNNode elementData[];

  /** The number of elements in this list. */
  private int size;

  /**
   * Constructs a new node list.
   */
  public CoreBNNodeList() {
    // Default capacity is 10. Slots at or beyond size are unused.
    this.elementData = new CoreBNNode[10];
  }

  /**
   * Constructs a list containing the elements of the specified list,
   * in the same order. The list instance has a capacity of 110 percent
   * of the list's size.
   *
   * @param c the list whose elements are to be placed into this list.
   * @throws NullPointerException if the specified lst is null.
   */
  public CoreBNNodeList(CoreBNNodeList c) {
    // Only the first size slots of elementData hold elements. The rest are spare capacity.
    size = c.size();
    /* Allow 10% room for growth */
    elementData = new CoreBNNode[(int)Math.min(((long)size * 110L) / 100, Integer.MAX_VALUE)];
    // Capacity is never below size, so toArray fills elementData in place and the returned array
    // is the same one. When there is spare room, slot [size] is set to null.
    c.toArray(elementData);
  }

  /**
   * Increases the capacity of this list instance, if necessary,
   * to ensure that it can hold at least the number of elements
   * specified by the minimum capacity argument.
   *
   * @param minCapacity the desired minimum capacity.
   */
  public void ensureCapacity(int minCapacity) {
    int oldCapacity = elementData.length;
    if (minCapacity > oldCapacity) {
      CoreBNNode oldData[] = elementData;
      // Grows by half plus one: 10 becomes 16 and 0 becomes 1. minCapacity is used when that is
      // still too small. Only the first size slots are copied.
      int newCapacity = (oldCapacity * 3) / 2 + 1;
      if (newCapacity < minCapacity) {
        newCapacity = minCapacity;
      }
      elementData = new CoreBNNode[newCapacity];
      System.arraycopy(oldData, 0, elementData, 0, size);
    }
  }

  /**
   * Returns the number of components in this list.
   *
   * @return the number of components in this list.
   */
  public int size() {
    return size;
  }

  /**
   * Tests if this list has no components.
   *
   * @return <code>true</code> if this list has no components;
   * <code>false</code> otherwise.
   */
  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * Tests whether the given element is a component in this
   * list.<p>
   *
   * More formally, returns <code>true</code> if and only if this list
   * contains at least one component <code>e</code> such that
   * <code>(o==null&nbsp;?&nbsp;e==null&nbsp;:&nbsp;o.equals(e))</code>.
   *
   * @param node the desired component.
   * @return <code>true</code> if and only if <code>node</code> is a component of
   * this list.
   */
  public boolean contains(CoreBNNode node) {
    return indexOf(node) >= 0;
  }

  /**
   * Tests if a CoreBNNode with the same alternative ID as the given node is in the list.
   *
   * @param node: The node whose alternative ID is searched for.
   * @return true if a node in the list has a matching alternative ID.
   */
  public boolean contains2(CoreBNNode node) {
    int loopSize = size;
    for (int i = 0; i < loopSize; i++) {
      // Matches by alternative ID using equals, not by node equality. Every stored node, and the
      // given node, must be non-null with a non-null alternative ID.
      if ( (get(i).getAltId().equals(node.getAltId()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if this list contains all the elements of the
   * specified Collection.
   *
   * @param c a Collection to be checked for containment in this
   * Collection.
   * @return true if this list contains all the elements of the
   * specified Collection.
   * @throws NullPointerException if the specified Collection is null.
   */
  public boolean containsAll(CoreBNNodeList c) {
    // An empty argument list gives true.
    int loopSize = c.size;
    for (int i = 0; i < loopSize; i++) {
      if (!contains(c.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true if this list contains all the elements of the
   * specified Collection, matched by alternative ID.
   *
   * @param c a Collection to be checked for containment in this
   * Collection.
   * @return true if this list contains all the elements of the
   * specified Collection.
   * @throws NullPointerException if the specified Collection is null.
   */
  public boolean containsAll2(CoreBNNodeList c) {
    int loopSize = c.size;
    for (int i = 0; i < loopSize; i++) {
      if (!contains2(c.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true if this list contains some of the
   * specified Collection, matched by alternative ID.
   *
   * @param c a Collection to be checked for containment in this
   * Collection.
   * @return true if this list contains some of the
   * specified Collection.
   * @throws NullPointerException if the specified Collection is null.
   */
  public boolean containsPortion(CoreBNNodeList c) {
    // An empty argument list gives false. Matching is by alternative ID, as in contains2.
    int loopSize = c.size;
    for (int i = 0; i < loopSize; i++) {
      if (contains2(c.get(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Searches for the first occurrence of the given argument, testing
   * for equality using the <code>equals</code> method.
   *
   * @param elem an object.
   * @return the index of the first occurrence of the argument in this
   * list, i.e., the smallest value k such that
   * <code>elem.equals(get(k))</code> is <code>true</code>; returns the value
   * <code>-1</code> if the object is not in the list.
   */
  public int indexOf(CoreBNNode elem) {
    // null is handled separately because equals cannot be called on it. Only the first size slots
    // are scanned.
    if (elem == null) {
      for (int i = 0; i < size; i++) {
        if (elementData[i] == null) {
          return i;
        }
      }
    } else {
      for (int i = 0; i < size; i++) {
        if (elem.equals(elementData[i])) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Returns the index of the last occurrence of the specified object in
   * this list.
   *
   * @param elem the desired component.
   * @return the index of the last occurrence of the specified object in
   * this list; returns -1 if the object is not found.
   */
  public int lastIndexOf(CoreBNNode elem) {
    if (elem == null) {
      for (int i = size - 1; i >= 0; i--) {
        if (elementData[i] == null) {
          return i;
        }
      }
    } else {
      for (int i = size - 1; i >= 0; i--) {
        if (elem.equals(elementData[i])) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Returns a clone of this list.
   *
   * @return a clone of this list.
   */
  @Override
  public Object clone() {
    // This is a shallow copy: the node objects are shared, and the new backing array has exactly
    // size slots.
    CoreBNNodeList v = new CoreBNNodeList();
    v.elementData = new CoreBNNode[size];
    System.arraycopy(elementData, 0, v.elementData, 0, size);
    v.size = size;
    return v;
  }

  /**
   * Returns an array containing all of the elements in this list
   * in the correct order.
   *
   * @return an array containing the elements of the list.
   */
  public CoreBNNode[] toArray() {
    CoreBNNode[] result = new CoreBNNode[size];
    System.arraycopy(elementData, 0, result, 0, size);
    return result;
  }

  /**
   * Returns an array containing all of the elements in this
   * list in the correct order.
   *
   * @param a an array to be filled with the elements of this list, if it is
   * big enough; otherwise a new array is allocated. If the size of the array
   * exceeds the size of this list, then null is placed into the first
   * unused position following the list's elements.
   * @return an array containing the elements of this list.
   */
  public CoreBNNode[] toArray(CoreBNNode a[]) {
    if (a.length < size) {
      a = (CoreBNNode[])Array.newInstance(CoreBNNode.class, size);
    }

    System.arraycopy(elementData, 0, a, 0, size);

    // The null after the last element marks where the list ends when the caller's array is larger.
    if (a.length > size) {
      a[size] = null;
    }
    return a;
  }

  /**
   * Returns the element at the specified position in this list.
   *
   * @param index index of element to return.
   * @return the element at the specified position in this list.
   * @throws IndexOutOfBoundsException index is out of range (index
   * &lt; 0 || index &gt;= size()).
   */
  public CoreBNNode get(int index) {
    // The backing array can be longer than size, so without this check an index past the end would
    // return a stale or null slot instead of throwing.
    RangeCheck(index);

    return elementData[index];
  }

  /**
   * Replaces the element at the specified position in this list with
   * the specified element.
   *
   * @param index index of element to replace.
   * @param element CoreBNNode to be stored at the specified position.
   * @return the element previously at the specified position.
   * @throws IndexOutOfBoundsException index out of range
   * (index &lt; 0 || index &gt;= size()).
   */
  public CoreBNNode set(int index, CoreBNNode element) {
    RangeCheck(index);

    CoreBNNode oldValue = elementData[index];
    elementData[index] = element;
    return oldValue;
  }

  /**
   * Appends the specified element to the end of this list.
   *
   * @param o element to be appended to this list.
   * @return true (as per the general contract of Collection.add).
   */
  public boolean add(CoreBNNode o) {
    ensureCapacity(size + 1);
    elementData[size++] = o;
    return true;
  }

  /**
   * Inserts the specified element at the specified position in this
   * list. Shifts the element currently at that position (if any) and
   * any subsequent elements to the right (adds one to their indices).
   *
   * @param index index at which the specified element is to be inserted.
   * @param element element to be inserted.
   * @throws IndexOutOfBoundsException index is out of range (index
   * &lt; 0 || index &gt; size()).
   */
  public void add(int index, CoreBNNode element) {
    // index == size is allowed here and appends at the end.
    if (index > size || index < 0) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }

    ensureCapacity(size + 1);
    // Capacity is ensured first, so shifting the tail right by one always fits.
    System.arraycopy(elementData, index, elementData, index + 1, size - index);
    elementData[index] = element;
    size++;
  }

  /**
   * Removes the element at the specified position in this list.
   * Shifts any subsequent elements to the left (subtracts one from their
   * indices).
   *
   * @param index the index of the element to removed.
   * @return the element that was removed from the list.
   * @throws IndexOutOfBoundsException index out of range (index
   * &lt; 0 || index &gt;= size()).
   */
  public Object remove(int index) {
    RangeCheck(index);

    CoreBNNode oldValue = elementData[index];

    int numMoved = size - index - 1;
    if (numMoved > 0) {
      System.arraycopy(elementData, index + 1, elementData, index, numMoved);
    }
    // Clears the vacated last slot so the removed node is not kept reachable by the array.
    elementData[--size] = null; /* Let gc do its work */

    return oldValue;
  }

  /**
   * Removes all of the elements from this list. The list will
   * be empty after this call returns.
   */
  public void clear() {
    for (int i = 0; i < size; i++) {
      elementData[i] = null;
    }
    size = 0;
  }

  /**
   * Removes the first occurrence of the specified element in this list
   * If the list does not contain the element, it is unchanged.  More formally,
   * removes the element with the lowest index i such that
   * <code>(o==null ? get(i)==null : o.equals(get(i)))</code> (if such
   * an element exists).
   *
   * @param o element to be removed from this list, if present.
   * @return true if the list contained the specified element.
   */
  public boolean remove(CoreBNNode o) {
    int index = indexOf(o);
    if (index == -1) {
      return false;
    } else {
      remove(index);
      return true;
    }
  }

  /**
   * Appends all of the elements in the specified list to the end of
   * this list, in order.
   *
   * @param c elements to be inserted into this list.
   * @return <tt>true</tt> if this list changed as a result of the call.
   * @throws NullPointerException if the specified collection is null.
   */
  public boolean addAll(CoreBNNodeList c) {
    int numNew = c.size();
    ensureCapacity(size + numNew);
    // The loop bound is read before size grows, so adding a list to itself copies its original
    // elements once and stops.
    int loopSize = c.size;
    for (int i = 0; i < loopSize; i++) {
      elementData[size++] = c.get(i);
    }
    return (numNew != 0);
  }

  /**
   * Inserts all of the elements in the specified CoreBNNodeList into this
   * list, starting at the specified position.  Shifts the element
   * currently at that position (if any) and any subsequent elements to
   * the right (increases their indices).  The new elements will appear
   * in this list in the same order as in the specified list.
   *
   * @param index index at which to insert first element
   * from the specified collection.
   * @param c elements to be inserted into this list.
   * @return <tt>true</tt> if this list changed as a result of the call.
   * @throws IndexOutOfBoundsException index out of range (index
   * &lt; 0 || index &gt; size()).
   * @throws NullPointerException if the specified CoreBNNodeList is null.
   */
  public boolean addAll(int index, CoreBNNodeList c) {
    if (index > size || index < 0) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }

    int numNew = c.size();
    // Capacity for all new elements is reserved before anything is shifted.
    ensureCapacity(size + numNew);

    int numMoved = size - index;
    if (numMoved > 0) {
      // Shifts the tail right by numNew to open a gap at index for the new elements.
      System.arraycopy(elementData, index, elementData, index + numNew, numMoved);
    }

    int loopSize = c.size;
    for (int i = 0; i < loopSize; i++) {
      elementData[index + i] = c.get(i);
    }

    size += numNew;
    return numNew != 0;
  }

  /**
   * Checks if the given index is in range.  If not,
   * throws an appropriate runtime exception.
   */
  private void RangeCheck(int index) {
    if (index >= size || index < 0) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }
  }

  /**
   * Sorts this list according to natural ascending order
   *
   * @return The resulting list.
   */
  public CoreBNNodeList sort() {
    CoreBNNode[] a = toArray();
    // Arrays.sort needs CoreBNNode to be mutually Comparable. A new list is returned and this one
    // is left unchanged.
    Arrays.sort(a);
    int size = a.length;
    CoreBNNodeList list = new CoreBNNodeList();
    list.ensureCapacity(size);
    for (int i = 0; i < size; i++) {
      list.add(a[i]);
    }
    return list;
  }

  /**
   * Updates this list's node's NPTs to fit their parents.
   *
   * @param autoSelect: If autoselect is on then only update nodes flagged as needing it,
   * otherwise update all nodes unless binary mapping is in use.
   * @throws CoreBNException
   */
  public void updateNPTsSizes(boolean autoSelect) throws CoreBNException {
    int loopSize = size;
    for (int i = 0; i < loopSize; i++) {
      CoreBNNode coreBNNode = elementData[i];
      if (autoSelect) {
        if (coreBNNode.isNeedsNPTUpdatingForStateSizes()) {
          coreBNNode.updateNPTSize();
        }
      } else if(! Model.BINARY_MAPPING){
        coreBNNode.updateNPTSize();
      }
    }
  }

  /**
   * Updates the NPTs of nodes flagged as needing it, only when autoSelect is on.
   *
   * @param autoSelect: If autoselect is off nothing is updated.
   * @throws CoreBNException
   */
  public void updateNPTsSizes2(boolean autoSelect) throws CoreBNException {
    int loopSize = size;
    for (int i = 0; i < loopSize; i++) {
      CoreBNNode coreBNNode = elementData[i];
      // Unlike updateNPTsSizes, autoSelect off updates nothing, whatever BINARY_MAPPING holds.
      if (autoSelect) {
        if (coreBNNode.isNeedsNPTUpdatingForStateSizes()) {
          coreBNNode.updateNPTSize();
        }
      }
    }
  }

  /**
   * Sets the node's needsNPTUpdatingForStateSizes boolean.
   *
   * @param flag: The new flag
   * @throws CoreBNException
   */
  public void needNPTSizeUpdating(boolean flag) throws CoreBNException {
    int loopSize = size;
    for (int i = 0; i < loopSize; i++) {
      CoreBNNode coreBNNode = elementData[i];
      // Sets the flag on every node, including nodes that do not need an update.
      coreBNNode.setNeedsNPTUpdatingForStateSizes(flag);
    }
  }

  /**
   * Sorts a copy of this list according to the node IDs
   *
   * @return the sorted copy
   */
  public CoreBNNodeList sortByID() {
    // Works on a copy, so this list's order is unchanged, but the nodes themselves are shared.
    CoreBNNodeList nodeLst = new CoreBNNodeList(this);
    int size = nodeLst.size();
    for (int i = 0; i < size; i++) {
      int min = i;
      // Selection sort by node ID: O(n²) comparisons, and nodes with equal IDs may change their
      // relative order.
      for (int j = i + 1; j < size; j++) {

        if (nodeLst.get(j).getNodeID() < nodeLst.get(min).getNodeID()) {
          min = j;
        }
      }
      CoreBNNode T = nodeLst.get(min);
      nodeLst.set(min, nodeLst.get(i));
      nodeLst.set(i, T);
    }

    return nodeLst;
  }

  /**
   * Returns a list of IDs corresponding to the contents of this list.
   *
   * @return a list of IDs corresponding to the contents of this list.
   */
  public int[] getIDs() {
    // IDs come out in list order, so index i matches get(i).
    int[] lst = new int[size()];
    for (int i = 0; i < lst.length; i++) {
      lst[i] = get(i).getNodeID();
    }
    return lst;
  }

  /**
   * Returns whichever of this list and the given list is a subset of the other.
   *
   * @param other list to compare this one with.
   * @return an empty list if neither list is a subset of the other.
   */
  public CoreBNNodeList whichIsSubset(CoreBNNodeList other) {
    int size1 = size();
    int size2 = other.size();
    /* if this nodelst is smaller than other then check if this is a subset of other */
    if (size1 < size2) {
      if (CoreBNNodeList.isSmallerASubset(this, other)) {
        return this;
      }
    }
    /* if other nodelst is smaller than this then check if other is a subset of this */
    else if (size1 > size2) {
      if (CoreBNNodeList.isSmallerASubset(other, this)) {
        return other;
      }
    }
    /* if equal then check both in order */
    else {
      // With equal sizes this list is tested first, so when both lists hold the same IDs, this
      // list is returned.
      if (CoreBNNodeList.isSmallerASubset(this, other)) {
        return this;
      } else if (CoreBNNodeList.isSmallerASubset(other, this)) {
        return other;
      }
    }
    /* if all else fails then return a blank nodelist */
    return new CoreBNNodeList();
  }

  /**
   * Returns whether the other list has exactly the same nodes as this one.
   *
   * @param other list to compare this one with.
   * @return whether the other list has exactly the same nodes as this one.
   */
  public boolean hasSameNodes(CoreBNNodeList other) {
    int size1 = size();
    int size2 = other.size();
    /* check that the lists are the same size */
    if (size1 != size2) {
      return false;
    }
    int snID;
    for (int i = 0; i < size1; i++) {
      snID = get(i).getNodeID();
      boolean found = false;
      for (int j = 0; j < size2; j++) {
        if (other.get(j).getNodeID() == snID) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns whether all nodes of the first list are members of the other
   *
   * @param smaller: The list expected to be the smaller
   * @param larger: The list expected to be the larger.
   * @return true: if smaller is a subset of larger
   */
  private static boolean isSmallerASubset(CoreBNNodeList smaller, CoreBNNodeList larger) {
    // Membership is by node ID, with an O(size1 * size2) scan. An empty smaller list gives true.
    int size1 = smaller.size(), size2 = larger.size();
    /* get subnode ID */
    int snID;
    for (int i = 0; i < size1; i++) {
      snID = smaller.get(i).getNodeID();
      boolean subnode = false;
      for (int j = 0; j < size2; j++) {
        if (larger.get(j).getNodeID() == snID) {
          subnode = true;
          break;
        }
      }
      if (!subnode) {
        return false;
      }
    }
    return true;
  }

  /**
   * Save the state of the <tt>CoreBNNodeList</tt> instance to a stream (that
   * is, serialize it).
   *
   * @serialData The length of the array backing the list
   * is emitted (int), followed by all of its elements
   * (each a <tt>CoreBNNode</tt>), in the correct order.
   */
  private synchronized void writeObject(ObjectOutputStream s) throws IOException {
    // elementData is transient, so defaultWriteObject writes only size. The array is written by
    // hand after it.
    s.defaultWriteObject();

    /* Write out array length */
    s.writeInt(elementData.length);

    // Only the first size slots are written. Spare capacity is not written.
    int loopSize = size;
    for (int i = 0; i < loopSize; i++) {
      s.writeObject(elementData[i]);
    }
  }

  /**
   * Reconstitute the <tt>CoreBNNodeList</tt> instance from a stream (that is,
   * deserialize it).
   */
  private synchronized void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException {
    // Must read in the same order writeObject wrote: size, then capacity, then size elements.
    s.defaultReadObject();

    /* Read in array length and allocate array */
    int arrayLength = s.readInt();
    // The array is allocated at the written capacity, which is at least size. Slots past size stay
    // null.
    elementData = new CoreBNNode[arrayLength];

    /* Read in all elements in the proper order. */
    int loopSize = size;
    for (int i = 0; i < loopSize; i++) {
      elementData[i] = (CoreBNNode)s.readObject();
    }
  }
}
