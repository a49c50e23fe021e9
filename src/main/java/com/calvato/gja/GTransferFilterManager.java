package com.calvato.gja;

import com.calvato.gcore.GAtomicFileWriter;
import com.calvato.gcore.GAuditLog;
import com.calvato.gcore.GFileItem;
import com.calvato.gideon.core.GLocalized;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's transfer filters, loaded once from TransferFilters.json in the data folder.
 * Job threads ask it while the filter window edits the list, so every access is synchronized
 * on this class.
 */
public final class GTransferFilterManager {

  private static List<GTransferFilter> gtfFilters = null;
  private static boolean gtfLoadFailed = false;

  private GTransferFilterManager() {}

  private static File filtersFile() {
    return new File( GLocalized.DATA_FOLDER_PATH, "TransferFilters.json" );
  }

  private static List<GTransferFilter> filters() {
    if ( gtfFilters == null ) {
      gtfFilters = new ArrayList<>();
      File f = filtersFile();
      if ( f.exists() ) {
        try {
          JsonArray arr = JsonParser.parseString( Files.readString( f.toPath(), StandardCharsets.UTF_8 ) ).getAsJsonArray();
          for ( JsonElement e : arr ) {
            JsonObject o = e.getAsJsonObject();
            gtfFilters.add( new GTransferFilter( o.get( "enabled" ).getAsBoolean(), o.get( "name" ).getAsString(),
                                                 o.get( "type" ).getAsInt(), o.get( "value" ).getAsString() ) );
          }
        }
        catch ( Exception e ) {
          GAuditLog.error( "", "transfer-filters-load", f.getPath(), e );
          gtfLoadFailed = true;
        }
      }
    }
    return gtfFilters;
  }

  /** True when an enabled filter matches the item's name; a filter with no value matches nothing. */
  public static synchronized boolean matchesFilter( GFileItem theFileItem ) {
    String name = theFileItem.getName();
    if ( name == null )
      return false;

    for ( GTransferFilter tf : filters() ) {
      String mask = tf.getMask();
      if ( !Boolean.TRUE.equals( tf.getEnabled() ) || mask == null || mask.isEmpty() || tf.getType() == null )
        continue;

      boolean matches = switch ( tf.getType() ) {
        case GTransferFilter.TF_CONTAINS   -> name.contains( mask );
        case GTransferFilter.TF_MATCHES    -> name.equals( mask );
        case GTransferFilter.TF_STARTSWITH -> name.startsWith( mask );
        case GTransferFilter.TF_ENDSWITH   -> name.endsWith( mask );
        default                            -> false;
      };
      if ( matches )
        return true;
    }
    return false;
  }

  public static synchronized int getTransferFilterCount() {
    return filters().size();
  }

  public static synchronized GTransferFilter getTransferFilter( int index ) {
    return filters().get( index );
  }

  public static synchronized void addTransferFilter( GTransferFilter theFilter ) {
    filters().add( theFilter );
  }

  public static synchronized void removeTransferFilter( int index ) {
    filters().remove( index );
  }

  /** Writes the list back to TransferFilters.json. */
  public static synchronized void saveTransferFilters() {
    JsonArray arr = new JsonArray();
    for ( GTransferFilter tf : filters() ) {
      JsonObject o = new JsonObject();
      o.addProperty( "enabled", tf.getEnabled() );
      o.addProperty( "name", tf.getName() );
      o.addProperty( "type", tf.getType() );
      o.addProperty( "value", tf.getMask() );
      arr.add( o );
    }
    if ( gtfLoadFailed ) {
      GAtomicFileWriter.showSaveError( "Failed to save transfer filters: " + filtersFile().getPath() + " could not be read" );
      return;
    }
    try {
      GAtomicFileWriter.writeUtf8( filtersFile(), new GsonBuilder().setPrettyPrinting().create().toJson( arr ) );
    }
    catch ( IOException e ) {
      GAuditLog.error( "", "transfer-filters-save", null, e );
      GAtomicFileWriter.showSaveError( "Failed to save transfer filters: " + e.getMessage() );
    }
  }
}
