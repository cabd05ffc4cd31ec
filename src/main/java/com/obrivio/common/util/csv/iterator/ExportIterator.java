package com.obrivio.common.util.csv.iterator;

import com.obrivio.common.exception.CommonException;

import java.util.Map;

/**
 Iterates on export source data.
 */
public interface ExportIterator {

    /**
     Returns next element of exported data.
     @param itemClass Class to cast the element to.
     @return Next element.
     @throws CommonException
     @see #next()
     */
    Object next(Class itemClass) throws CommonException;


    /**
     Return next element of exported data as a Map.
     @return Next element.
     @throws CommonException
     @see #next(Class)
     */
    Map next() throws CommonException;


    /**
     * Ends iteration over the export source; like the read methods, it may fail with
     * CommonException.
     */
    void close() throws CommonException;


    /**
     Headers of the export file.
     @throws CommonException
     */
    String[] getHeaders() throws CommonException;
}
