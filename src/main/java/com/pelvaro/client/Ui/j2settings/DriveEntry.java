package com.pelvaro.client.Ui.j2settings;

/**
 * This class models a line in the list of mapped drives.
 */
class DriveEntry
{
   /** The panel owning this entry. */
   private final DriveMappingPanel owner;

   /** The drive letter. */
   private char letter;

   /** The assigned path. */
   private String path;

   /** A boolean indicating a writable drive. */
   private boolean writable;

   /** A boolean indicating an enabled drive. */
   private boolean enabled;

   /** Position of the letter in the alphabet, 0 for 'A'. */
   private int index;

   /** The letter followed by a colon. */
   private String label;

   /**
    * The full constructor.
    *
    * @param owner
    * @param letter
    * @param path
    * @param writable
    * @param enabled
    */
   public DriveEntry(DriveMappingPanel owner, char letter, String path, boolean writable, boolean enabled)
   {
      this.owner = owner;
      this.letter = letter;
      this.path = path;
      this.writable = writable;
      this.enabled = enabled;
      this.label = letter + ":";
      // 65 is 'A', so 'A' gives 0 and 'Z' gives 25. The code expects upper-case letters; lower
      // case would give indexes of 32 and above.
      this.index = letter - 65;
   }

   public String getLabel()
   {
      return label;
   }

   public char getLetter()
   {
      return letter;
   }

   public int getIndex()
   {
      return index;
   }

   public String getPath()
   {
      return this.path;
   }

   public boolean isWritable()
   {
      return this.writable;
   }

   public boolean isEnabled()
   {
      return this.enabled;
   }

   public void update(char letter, String path, boolean writable, boolean enabled) {
      this.letter = letter;
      this.path = path;
      this.writable = writable;
      this.enabled = enabled;
      this.label = letter + ":";
      // The label and index are recomputed whenever the letter changes, so they always match it.
      this.index = letter - 65;
   }

   /**
    * Static accessors that read the fields directly, used by the table model.
    */
   static int indexOf(DriveEntry entry)
   {
      return entry.index;
   }

   static String labelOf(DriveEntry entry) {
      return entry.label;
   }

   static String pathOf(DriveEntry entry) {
      return entry.path;
   }

   static boolean isWritableOf(DriveEntry entry) {
      return entry.writable;
   }

   static boolean isEnabledOf(DriveEntry entry) {
      return entry.enabled;
   }
}
