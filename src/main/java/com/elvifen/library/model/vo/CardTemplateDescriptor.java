/*
 * Describes a card template: its size, background, per-side borders, margins and padding, an image
 * block, and a metadata group of up to three text fields. Each side-keyed map is filled by a
 * constructor with all four sides, so a freshly built object has LEFT, RIGHT, TOP and BOTTOM
 * entries. The nested Border, TemplateImage, TextField and MetadataGroup classes serialize
 * themselves by hand. Each one writes a long marker and then its fields in a fixed order, and its
 * readObject reads them back in exactly that order, so a change to one of the pair must be matched
 * in the other.
 */
package com.elvifen.library.model.vo;

import com.elvifen.library.model.CardTemplate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class CardTemplateDescriptor extends EntityDescriptor{
	
	/**
	 * Width, height and blueprint have no default and stay null until they are set.
	 */
	public Integer width = null;
	public Integer height = null;
	public CardTemplate.CardBlueprint blueprint = null;
	public Integer backgroundColor = 16777215;
	/**
	 * The constructor puts a separate Border instance under each side, so changing one side's
	 * stroke or color leaves the other sides alone.
	 */
	public HashMap<CardTemplate.Layout, Border>borders = new HashMap<CardTemplate.Layout, Border>();
	/**
	 * Margins and padding are strings that carry their unit, such as "0dip", rather than plain
	 * numbers.
	 */
	public HashMap<CardTemplate.Layout, String> margins = new HashMap<CardTemplate.Layout, String>();
	public HashMap<CardTemplate.Layout, String> padding = new HashMap<CardTemplate.Layout, String>();
	public TemplateImage image = null;
	/**
	 * This is created eagerly, unlike image, so callers can reach metadataGroup without a null
	 * check unless someone reassigns it.
	 */
	public MetadataGroup metadataGroup = new MetadataGroup();
	
	/**
	 * Runs after the field initializers, so the maps already exist when the sides are filled; a
	 * side left out here would make get return null for it.
	 */
	public CardTemplateDescriptor(){
		this.borders.put(CardTemplate.Layout.LEFT, new Border());
		this.borders.put(CardTemplate.Layout.RIGHT, new Border());
		this.borders.put(CardTemplate.Layout.TOP, new Border());
		this.borders.put(CardTemplate.Layout.BOTTOM, new Border());
		this.margins.put(CardTemplate.Layout.LEFT, "0dip");
		this.margins.put(CardTemplate.Layout.RIGHT, "0dip");
		this.margins.put(CardTemplate.Layout.TOP, "0dip");
		this.margins.put(CardTemplate.Layout.BOTTOM, "0dip");
		this.padding.put(CardTemplate.Layout.LEFT, "0dip");
		this.padding.put(CardTemplate.Layout.RIGHT, "0dip");
		this.padding.put(CardTemplate.Layout.TOP, "0dip");
		this.padding.put(CardTemplate.Layout.BOTTOM, "0dip");
	}
	
	/**
	 * Per-side border with a string stroke width and an int color.
	 */
	public static class Border implements Serializable {
		private static final long serialVersionUID = 1L;
		public String stroke = "0dip";
		public int color = -1;
		
		/**
		 * Writes no default field data: the stream holds only the long marker, the stroke object
		 * and the color int, in that order.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			/*
			 * serialVersionUID 
			 * Revision 1
			 * 
			 * stroke - String
			 * color - integer
			 */
			out.writeLong(1); // write serialVersionUID
		
			// write fields
			out.writeObject(this.stroke);
			out.writeInt(this.color);
			
		}

		/**
		 * The leading long is read and ignored, so any value there is accepted; stroke and color
		 * must then follow in the order writeObject used, or the cast or read fails.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			/*
			 * serialVersionUID 
			 * Revision 1
			 * 
			 * stroke - String
			 * color - integer
			 */
			@SuppressWarnings("unused")
			long serialVersionUID = in.readLong();
			
			// read fields
			this.stroke = (String) in.readObject();
			this.color = in.readInt();
			
		}
	}
	
	/**
	 * Image block of a card, with its own per-side margins, an aspect ratio, colors and a source
	 * string.
	 */
	public static class TemplateImage implements Serializable {
		private static final long serialVersionUID = 1L;
		public HashMap<CardTemplate.Layout, String> margins = new HashMap<CardTemplate.Layout, String>();
		public double aspectRatio = 0.0;
		public int backgroundColor = 16777215;
		public int overlayColor = 16777215;
		public String source = null;
		
		public TemplateImage(){
			this.margins.put(CardTemplate.Layout.LEFT, "0dip");
			this.margins.put(CardTemplate.Layout.RIGHT, "0dip");
			this.margins.put(CardTemplate.Layout.TOP, "0dip");
			this.margins.put(CardTemplate.Layout.BOTTOM, "0dip");
		}
		
		/**
		 * After the marker it writes margins, aspectRatio, overlayColor and source;
		 * backgroundColor is not written.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			/*
			 * serialVersionUID 
			 * Revision 1
			 * 
			 * margins - HashMap<Layout, String>
			 * aspectRatio - double
			 * overlayColor - int
			 * source - String
			 */
			out.writeLong(1); // write serialVersionUID
		
			// write fields
			out.writeObject(this.margins);
			out.writeDouble(this.aspectRatio);
			out.writeInt(this.overlayColor);
			out.writeObject(this.source);
			
		}

		/**
		 * Field initializers and the constructor do not run when this class is deserialized, so
		 * margins comes only from the stream, and backgroundColor would be 0 without the
		 * assignment at the end.
		 */
		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			/*
			 * serialVersionUID 
			 * Revision 1
			 * 
			 * margins - HashMap<Layout, String>
			 * aspectRatio - double
			 * overlayColor - int
			 * source - String
			 */
			@SuppressWarnings("unused")
			long serialVersionUID = in.readLong();
			
			// read fields
			this.margins = (HashMap<CardTemplate.Layout, String>) in.readObject();
			this.aspectRatio = in.readDouble();
			this.overlayColor = in.readInt();
			this.source = (String) in.readObject();
			// backgroundColor is not in the stream, so it is given its default value.
			this.backgroundColor = 16777215;
			
		}
	}
	
	/**
	 * Styled text slot with per-side margins and padding, an alignment, font settings, spacing
	 * values and the text itself.
	 */
	public static class TextField implements Serializable {
		private static final long serialVersionUID = 1L;
		public HashMap<CardTemplate.Layout, String> margins = new HashMap<CardTemplate.Layout, String>();
		public HashMap<CardTemplate.Layout, String>  padding = new HashMap<CardTemplate.Layout, String> ();
		public CardTemplate.TextAlignment align = CardTemplate.TextAlignment.LEFT;
		public String fontFace  = null;
		public String fontSize  = "12dip";
		public int fontColor  = -16777216;
		public int backgroundColor = 16777215;
		public String leading = "auto";
		public String letterSpacing = "auto";
		public String text = "";
		
		public TextField(){
			this.margins.put(CardTemplate.Layout.LEFT, "0dip");
			this.margins.put(CardTemplate.Layout.RIGHT, "0dip");
			this.margins.put(CardTemplate.Layout.TOP, "0dip");
			this.margins.put(CardTemplate.Layout.BOTTOM, "0dip");
			this.padding.put(CardTemplate.Layout.LEFT, "0dip");
			this.padding.put(CardTemplate.Layout.RIGHT, "0dip");
			this.padding.put(CardTemplate.Layout.TOP, "0dip");
			this.padding.put(CardTemplate.Layout.BOTTOM, "0dip");
		}
		
		/**
		 * After the marker it writes nine values in the listed order, with align written as an
		 * object; backgroundColor is left out of the stream.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			/*
			 * serialVersionUID 
			 * Revision 1
			 * 
			 * margins - HashMap<Layout, String>
			 * padding - HashMap<Layout, String>
			 * align - TextAlignment
			 * fontFace - String
			 * fontSize - String
			 * fontColor - int
			 * leading - String
			 * letterSpacing - String
			 * text - String
			 */
			out.writeLong(1); // write serialVersionUID
		
			// write fields
			out.writeObject(this.margins);
			out.writeObject(this.padding);
			out.writeObject(this.align);
			out.writeObject(this.fontFace);
			out.writeObject(this.fontSize);
			out.writeInt(this.fontColor);
			out.writeObject(this.leading);
			out.writeObject(this.letterSpacing);
			out.writeObject(this.text);
			
		}

		/**
		 * Reads the nine values in the same order as writeObject; a null fontFace or text that was
		 * written comes back as null.
		 */
		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			/*
			 * serialVersionUID 
			 * Revision 1
			 * 
			 * margins - HashMap<Layout, String>
			 * padding - HashMap<Layout, String>
			 * align - TextAlignment
			 * fontFace - String
			 * fontSize - String
			 * fontColor - int
			 * leading - String
			 * letterSpacing - String
			 * text - String
			 */
			@SuppressWarnings("unused")
			long serialVersionUID = in.readLong();
			
			// read fields
			this.margins = (HashMap<CardTemplate.Layout, String>) in.readObject();
			this.padding = (HashMap<CardTemplate.Layout, String>) in.readObject();
			this.align = (CardTemplate.TextAlignment) in.readObject();
			this.fontFace = (String) in.readObject();
			this.fontSize = (String) in.readObject();
			this.fontColor = in.readInt();
			this.leading = (String) in.readObject();
			this.letterSpacing = (String) in.readObject();
			this.text = (String) in.readObject();
			// backgroundColor is not in the stream, so it is given its default value.
			this.backgroundColor = 16777215;
			
		}
	}

	/**
	 * Groups up to three TextField slots with shared margins, padding, vertical alignment and a
	 * background color.
	 */
	public static class MetadataGroup implements Serializable {
		private static final long serialVersionUID = 1L;
		public HashMap<CardTemplate.Layout, String> margins = new HashMap<CardTemplate.Layout, String>();
		public HashMap<CardTemplate.Layout, String>  padding = new HashMap<CardTemplate.Layout, String> ();
		public TextField field1 = null;
		public TextField field2 = null;
		public TextField field3 = null;
		public CardTemplate.GroupAlignment align = CardTemplate.GroupAlignment.TOP;
		public int backgroundColor = 16777215;
		
		public MetadataGroup() {
			this.margins.put(CardTemplate.Layout.LEFT, "0dip");
			this.margins.put(CardTemplate.Layout.RIGHT, "0dip");
			this.margins.put(CardTemplate.Layout.TOP, "0dip");
			this.margins.put(CardTemplate.Layout.BOTTOM, "0dip");
			this.padding.put(CardTemplate.Layout.LEFT, "0dip");
			this.padding.put(CardTemplate.Layout.RIGHT, "0dip");
			this.padding.put(CardTemplate.Layout.TOP, "0dip");
			this.padding.put(CardTemplate.Layout.BOTTOM, "0dip");
		}
		
		/**
		 * Null text fields are written as null references and come back as null; each non-null
		 * field goes through TextField's own writeObject. Unlike TemplateImage and TextField, this
		 * class writes backgroundColor.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			/*
			 * serialVersionUID 
			 * Revision 1
			 * 
			 * margins - HashMap<Layout, String>
			 * padding - HashMap<Layout, String>
			 * field1 - TextField
			 * field2 - TextField
			 * field3 - TextField
			 * align - GroupAlignment
			 * backgroundColor - int
			 */
			out.writeLong(1); // write serialVersionUID
		
			// write fields
			out.writeObject(this.margins);
			out.writeObject(this.padding);
			out.writeObject(this.field1);
			out.writeObject(this.field2);
			out.writeObject(this.field3);
			out.writeObject(this.align);
			out.writeInt(this.backgroundColor);
			
		}

		/**
		 * The three fields are read back in slot order, so field1 through field3 keep their
		 * positions after a round trip.
		 */
		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			/*
			 * serialVersionUID 
			 * Revision 1
			 * 
			 * margins - HashMap<Layout, String>
			 * padding - HashMap<Layout, String>
			 * field1 - TextField
			 * field2 - TextField
			 * field3 - TextField
			 * align - GroupAlignment
			 * backgroundColor - int
			 */
			@SuppressWarnings("unused")
			long serialVersionUID = in.readLong();
			
			// read fields
			this.margins = (HashMap<CardTemplate.Layout, String>) in.readObject();
			this.padding = (HashMap<CardTemplate.Layout, String>) in.readObject();
			this.field1 = (TextField) in.readObject();
			this.field2 = (TextField) in.readObject();
			this.field3 = (TextField) in.readObject();
			this.align = (CardTemplate.GroupAlignment) in.readObject();
			this.backgroundColor = in.readInt();
			
		}
	}

}
