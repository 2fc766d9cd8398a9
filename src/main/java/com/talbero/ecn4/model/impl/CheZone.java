/*
 * Decides whether a CHE zone covers a given yard bin, and renders the zone as a readable range
 * text; a zone is a selected block name plus first and last rows and columns. isCoveredBy
 * dispatches on the bin's concrete type. Stacks and sections are tested against the getOrd* row
 * and column bounds, non-stack blocks by block name alone, and stack blocks by name and column
 * span. generateCheRangeString resolves the zone's block through the context's yard model, turns
 * the getSel* bounds into row and column labels read from yard stacks, and formats them through an
 * XmlRdtError description. Lookup failures are logged and give empty labels or an empty string.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.ICheZone;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.XpsNonStackBlock;
import com.talbero.xpscache.yardmodel.impl.XpsStackBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates Zone information for a CHE
 */
public class CheZone
	extends AbstractCheZone
	implements ICheZone
{
	@Override
	@NotNull
	public CheZoneNaturalKey getNaturalKey()
	{
		// The key text combines the CHE id, the trimmed block and the selected corners; for
		// example, CHE 7, block A1, rows 1 to 3 and columns 2 to 5 give "7 A1(1.2 3.5)".
		return CheZoneNaturalKey.get(
			String.format( "%d %s(%d.%d %d.%d)", getCheId(), getSelBlock(),
				getSelFirstRow(), getSelFirstColumn(),
				getSelLastRow(), getSelLastColumn() )
		);
	}

	@Override
	public boolean isCoveredBy( @NotNull IXpsYardBin inBin )
	{
		// Types are tested in this order, and any other bin type is not covered; a stack block
		// whose columns do not enclose the zone also falls through to false.
		if ( inBin instanceof XpsYardStack )
		{
			return isStackInYardRange( inBin );
		}
		else if ( inBin instanceof XpsYardSection )
		{
			return isSectionInRange( inBin );
		}
		else if ( inBin instanceof XpsNonStackBlock )
		{// non-stack block: only the block name is compared
			XpsNonStackBlock xpsNonStackBlock = (XpsNonStackBlock) inBin;
			String blockCode = xpsNonStackBlock.getBlockName();
			String cheZoneBlockName = getSelBlock();
			// The comparison with the trimmed zone block name is exact and case-sensitive; rows
			// and columns play no part for non-stack blocks.
			return blockCode.equals( cheZoneBlockName );
		}
		else if ( inBin instanceof XpsStackBlock )
		{// bin itself is a block...
			String cheZoneBlockName = getSelBlock();
			XpsStackBlock xpsStackBlock = (XpsStackBlock) inBin;
			if ( !xpsStackBlock.getBlockName().equals( cheZoneBlockName ) )
			{
				return false;
			}

			// TODO this check is not complete, but will suffice for now
			if ( xpsStackBlock.getFirstColumn() <= getSelFirstColumn()
				 && (xpsStackBlock.getLastColumn()) >= getSelLastColumn() )
			{
				// Reached only when the block's column span encloses the zone's selected columns,
				// for example block columns 1 to 20 with zone columns 3 to 8; rows are not
				// compared.
				if ( LOGGER.isTraceEnabled() )
				{
					LOGGER.trace( String.format( "bin %s is the block itself", inBin.toString() ) );
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * If the cheZone covers the passed bin, when the bin is a yard stack.
	 * @param inBin - that we are checking against
	 * @return true, if cheZone is covering this stack.
	 */
	private boolean isStackInYardRange( @NotNull IXpsYardBin inBin )
	{
		// isCoveredBy calls this only after its instanceof check, so the cast holds.
		XpsYardStack xpsYardStack = (XpsYardStack) inBin;
		String yardBlockName = xpsYardStack.getBlockName();
		// A stack without a block name is logged and treated as not covered.
		if( StringUtils.isEmpty( yardBlockName ) )
		{
			LOGGER.error( String.format( "Mangled yard stack has no block %s", xpsYardStack.toString() ) );
			return false;
		}

		String cheZoneBlockName = getSelBlock();
		if( !yardBlockName.equals( cheZoneBlockName ) )
		{
			return false;
		}

		// Yard bin is also same block....
		XpsYardSection xpsYardSection = (XpsYardSection) xpsYardStack.getSection();
		// A stack without a section has no row index, so it is logged and reported as not covered.
		if ( xpsYardSection == null )
		{
			LOGGER.error( String.format( "Mangled yard stack has no section %s", xpsYardStack.toString() ) );
			return false;
		}

		// The row comes from the section and the column from the stack; both are tested against
		// the getOrd* bounds.
		int sectionRow = xpsYardSection.getSectionRowIndex();
		int sectionColumn = xpsYardStack.getStackColumnIndex();
		return isBinInRange( sectionRow, sectionColumn );
	}

	/**
	 * If the cheZone covers the passed bin, when the bin is a yard section.
	 * @param inBin - that we are checking against
	 * @return true, if cheZone is covering this bin.
	 */
	private boolean isSectionInRange( @NotNull IXpsYardBin inBin )
	{
		XpsYardSection xpsYardSection = (XpsYardSection) inBin;
		IXpsYardBlock parentBlock = xpsYardSection.getBlock();
		// Sections of non-stack blocks are never covered, even when the block name matches.
		if ( !(parentBlock instanceof XpsStackBlock) )
			return false;

		XpsStackBlock parentStackBlock = (XpsStackBlock) parentBlock;
		String parentBlockName = parentStackBlock.getBlockName();
		if( StringUtils.isEmpty( parentBlockName ) )
		{
			LOGGER.error( String.format( "Mangled yard block has no name %s", parentBlock.toString() ) );
			return false;
		}
		String cheZoneBlockName = getSelBlock();
		if( !parentBlockName.equals( cheZoneBlockName ) )
		{
			return false;
		}

		// Yard bin is also same block....
		int sectionRow = xpsYardSection.getSectionRowIndex();
		// The parent block's first column is the column tested. For example, with a block starting
		// at column 1 and zone columns 3 to 8, the section is not covered even when its row is in
		// range.
		int sectionColumn =  parentStackBlock.getFirstColumn();
		return isBinInRange( sectionRow, sectionColumn );
	}

	private boolean isBinInRange( int inRow, int inColumn )
	{
		// Bounds are inclusive at both ends; if a first bound exceeds its last bound, no bin can
		// be in range.
		return inRow >= getOrdFirstRow() && inRow <= getOrdLastRow()
			   && inColumn >= getOrdFirstColumn() && inColumn <= getOrdLastColumn();
	}

	@Override
	public String getSelBlock()
	{
		// Trimmed so that padded stored names still match yard block names and format cleanly in
		// keys and messages.
		return super.getSelBlock().trim();
	}
	/**
	 * Generates the Che Range String.
	 */
	@Nullable
	public String generateCheRangeString( @NotNull IEcn4Context inContext)
	{
		ContainerHandler containerHandler = new ContainerHandler(inContext);
		String emptyString =  "";
		IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
		// A missing yard model, block bin or block each returns the empty string after logging,
		// not null.
		if(theYard == null)
		{
			LOGGER.error(String.format("Yard Model should not be null..Trying to generate che range for %s", toLogString()));
			return emptyString;
		}
		IXpsYardBin blockBin = theYard.getBinFromSlot(getSelBlock());
		IXpsYardBlock yardBlock = blockBin != null ? blockBin.getBlock() : null;
		if(yardBlock == null)
		{
			LOGGER.error(String.format("Yard Block should not be null..Trying to generate che range for %s", toLogString()));
			return emptyString;
		}
		// Heap blocks get the CHE_YARD_HEAP description instead of a row and column range.
		if(containerHandler.isHeap(yardBlock)){
			if(LOGGER.isTraceEnabled()){
				LOGGER.trace(String.format("%s is a heap yard block, identified while generating Che range string for %s", yardBlock, toLogString()));
			}
			return XmlRdtError.create( XmlRdtErrorCode.CHE_YARD_HEAP, null, getSelBlock() ).getDescription();
		}
		// The slot bin itself must be an AbstractXpsYardBlock, because the row and column lookups
		// call getSectionAtRow on it.
		AbstractXpsYardBlock yardBlockToProcess = blockBin instanceof AbstractXpsYardBlock ?  (AbstractXpsYardBlock)blockBin : null;
		if(yardBlockToProcess == null)
		{
			LOGGER.error(String.format("Yard Block is not an instance of  AbstractXpsYardBlock..Trying to generate che range for %s", toLogString()));
			return emptyString;
		}
		String[] rowRange = rowYardRangeString( yardBlockToProcess );
		String[] columnRange = columnYardRangeString(yardBlockToProcess);

		// The arguments are the block, then the from and to row, then the from and to column. A to
		// part is empty for a single row or column, or "??" when its column label could not be
		// read.
		return XmlRdtError.create( XmlRdtErrorCode.CHE_YARD_RANGE, null, getSelBlock(),
			rowRange[0], rowRange[1], columnRange[0], columnRange[1] ).getDescription();
	}

	@NotNull
	private String[] rowYardRangeString( @Nullable AbstractXpsYardBlock inBlockBin )
	{
		String fromRowLabel = "";
		String toRowLabel = "";

		Long firstRow = getSelFirstRow();
		Long lastRow = getSelLastRow();

		if(inBlockBin == null)
		{
			LOGGER.error(String.format( "Yard Block bin should not be null..Trying to generate row Yard range for %s",
				toLogString() ));
			return new String[]{"", ""};
		}
		// Row labels use the getSel* rows; if no section or stack exists at the first row, the
		// from label stays empty.
		XpsYardSection fromSection = (XpsYardSection)inBlockBin.getSectionAtRow( firstRow );
		if ( fromSection !=null )
		{
			// fromSection is non-null here, so getColumnFromRange returns a column clamped to that
			// section rather than -1.
			int fromColumn = getColumnFromRange(inBlockBin, true, firstRow);
			XpsYardStack fromSectionStack = (XpsYardStack) fromSection.getStack( fromColumn );
			if ( fromSectionStack == null )
			{
				LOGGER.warn( String.format( "No stack found for fromColumn >%s< of Block >%s<",
					fromColumn, inBlockBin.getBlockName() ) );
			}
			else
			{
				fromRowLabel = fromSectionStack.getRowName(EquipBasicLengthEnum.BASIC20);
			}
		}
		// Long.equals compares values, whereas == could compare boxed identities. For example,
		// rows 4 to 4 return the from label and an empty to label.
		if ( lastRow.equals(firstRow) )
		{  // single row, so only the from part is returned
			return new String[]{fromRowLabel.trim(), ""};
		}

		XpsYardSection toSection = (XpsYardSection)inBlockBin.getSectionAtRow( lastRow );
		if( toSection != null )
		{
			// The to side picks its column from the far end of the selected columns.
			int toColumn = getColumnFromRange(inBlockBin, false, lastRow);
			XpsYardStack toSectionStack = (XpsYardStack) toSection.getStack( toColumn );
			if ( toSectionStack == null )
			{
				LOGGER.warn( String.format( "No stack found for toColumn >%s< of Block >%s<",
					toColumn, inBlockBin.getBlockName() ) );
			}
			else
			{
				toRowLabel = toSectionStack.getRowName(EquipBasicLengthEnum.BASIC20);
			}
		}

		return new String[]{fromRowLabel.trim(), toRowLabel.trim()};
	}

	private int getColumnFromRange( AbstractXpsYardBlock inBlockBin, boolean inIsStartColumn, Long inRowValue )
	{
		int selFirstColumn = getSelFirstColumn().intValue();
		int selLastColumn =  getSelLastColumn().intValue();
		XpsYardSection localSection = (XpsYardSection)inBlockBin.getSectionAtRow( inRowValue );
		if ( localSection != null )
		{
			Long localColumn;
			int localSectionFirstColumn = localSection.getFirstColumn();
			int localSectionLastColumn = localSection.getLastColumn();
			// Equal first and last columns take the descending branch, which picks that same
			// column on both sides when it lies inside the section.
			Boolean ascendingRange = ( selFirstColumn < selLastColumn );
			if ( ascendingRange )
			{
				// Clamp to the section: selected columns 3 to 10 in a section spanning 5 to 8
				// start at max(3,5)=5 and end at min(10,8)=8.
				localColumn =  inIsStartColumn ? Long.max( selFirstColumn, localSectionFirstColumn )
					                      : Long.min( selLastColumn, localSectionLastColumn );
			}
			else
			{
				// Descending mirror: selected columns 10 to 3 in a section spanning 5 to 8 start
				// at min(10,8)=8 and end at max(3,5)=5.
				localColumn =  inIsStartColumn ? Long.min ( getSelFirstColumn(), localSectionLastColumn )
					                      : Long.max( selLastColumn, localSectionFirstColumn );
			}

			// step towards the other end of the range until a column with a stack is found
			IXpsYardStack localStack = localSection.getStack( localColumn.intValue() );
			// If the clamped column has no stack, step toward the other end of the clamped range;
			// for example, an empty start column 5 tries 6, 7 and 8 in turn.
			if ( ascendingRange )
			{
				if( inIsStartColumn )
				{
					while( localStack == null
						   && localColumn < Long.min( selLastColumn, localSectionLastColumn ) )
					{
						localColumn++;
						localStack = localSection.getStack( localColumn.intValue() );
					}
				}
				else
				{
					while( localStack == null
						   && localColumn > Long.max( selFirstColumn, localSectionFirstColumn ) )
					{
						localColumn--;
						localStack = localSection.getStack( localColumn.intValue() );
					}
				}
			}
			else if( inIsStartColumn )
			{
				while( localStack == null
					   && localColumn > Long.max( selLastColumn, localSectionFirstColumn ) )
				{
					localColumn--;
					localStack = localSection.getStack( localColumn.intValue() );
				}
			}
			else
			{
				while( localStack == null
					   && localColumn < Long.min( selFirstColumn, localSectionLastColumn ) )
				{
					localColumn++;
					localStack = localSection.getStack( localColumn.intValue() );
				}
			}
			// The last column tried is returned even if it still has no stack, so the caller may
			// get null from getStack and only log a warning.
			return localColumn.intValue();
		}
		// -1 is returned only when the block has no section at that row.
		return -1;
	}

	@NotNull
	private String[] columnYardRangeString( @NotNull AbstractXpsYardBlock inBlockBin )
	{
		String fromColumnLabel;
		String toColumnLabel;

		Long firstColumn = this.getSelFirstColumn();
		Long lastColumn = this.getSelLastColumn();

		String[] emptyToReturn = {"",""};

		Long firstRow = getSelFirstRow();
		Long lastRow = getSelLastRow();

		// Direction here follows the rows, not the columns, because retrieveColumnLabel scans rows
		// to find one that holds both end columns.
		Boolean ascendingRange = (firstRow < lastRow) ? true: false;

		DoubleValue<String, String> columnLabels = retrieveColumnLabel(inBlockBin, ascendingRange);
		fromColumnLabel = columnLabels.getFirst();
		toColumnLabel = columnLabels.getSecond();

		// Only a null from label aborts; an empty one flows into the result.
		if ( fromColumnLabel == null )
		{
			LOGGER.warn( String.format( "Unable to retrieve the From ColumnLabel %s", this.toLogString() ) );
			return emptyToReturn;
		}

		// A single selected column yields only the from label.
		if ( lastColumn.equals(firstColumn) )
		{ // generate only from part.
			return new String[]{fromColumnLabel.trim(),""};
		}

		if ( toColumnLabel == null )
		{
			LOGGER.warn( String.format( "Unable to retrieve the to ColumnLabel %s", this.toLogString() ) );
			// The to slot gets "??" when only the to label is null.
			return new String[]{fromColumnLabel.trim(), "??"};
		}
		return new String[]{fromColumnLabel.trim(), toColumnLabel.trim()};
	}

	@NotNull
	private DoubleValue<String,String> retrieveColumnLabel( @NotNull AbstractXpsYardBlock inBlockBin,
															Boolean inIsAscending )
	{
		// Both orders scan from the selected first row toward the selected last row; for example,
		// rows 7 to 4 set startRow to 4 and lastRow to 7, and the loop visits rows 7, 6, 5 and 4.
		long startRow = inIsAscending ? getSelFirstRow() : getSelLastRow();
		long lastRow = !inIsAscending ? getSelFirstRow() : getSelLastRow();

		String fromColumnLabel ="";
		String toColumnLabel = "";

		// We are assuming that we will get a row atleast within the range else we can't process...
		for(long i = 0; i < ( lastRow - startRow ) + 1; i++)
		{
			long row = inIsAscending ? startRow + i : lastRow - i;
			DoubleValue<String,String> label = retrieveFromToColumnLabel( inBlockBin, row );
			fromColumnLabel = label.getFirst();
			toColumnLabel = label.getSecond();
			// The scan stops at the first row where both labels are non-empty; if no row has both,
			// the labels from the last row visited are returned.
			if( fromColumnLabel != null && !fromColumnLabel.isEmpty()
				&& toColumnLabel != null && !toColumnLabel.isEmpty() )
			{
				break;
			}
		}
		return new DoubleValue<String, String>(fromColumnLabel, toColumnLabel);
	}

	@NotNull
	private DoubleValue<String, String> retrieveFromToColumnLabel( @NotNull AbstractXpsYardBlock inBlockBin,
																   long inRow )
	{
		String fromColumnLabel = "";
		String toColumnLabel = "";
		// A row with no section yields two empty labels, so the scan moves on to the next row.
		XpsYardSection section = (XpsYardSection)inBlockBin.getSectionAtRow( inRow );
		if ( section != null )
		{
			// Labels are read at exactly the selected first and last columns, with no stepping to
			// a nearby stack as there is for row labels.
			fromColumnLabel = retrieveColumnLabelFromSection( section, getSelFirstColumn().intValue() );
			toColumnLabel = retrieveColumnLabelFromSection( section, getSelLastColumn().intValue() );
		}
		return new DoubleValue<String, String>( fromColumnLabel, toColumnLabel );
	}

	@NotNull
	private String retrieveColumnLabelFromSection( @NotNull XpsYardSection inYardSection, int inColumnValue )
	{
		// A missing stack yields an empty label.
		XpsYardStack firstColumnStack = (XpsYardStack) inYardSection.getStack( inColumnValue );
		if( firstColumnStack != null )
		{
			return firstColumnStack.getColumnName(EquipBasicLengthEnum.BASIC20);
		}
		return "";
	}

	private static final Logger LOGGER = Logger.getLogger( CheZone.class );

}
