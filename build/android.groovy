// Runs in Maven's initialize phase (gmavenplus). Puts each AAR's classes.jar on the class path, adds stubs/ and the
// libraries' R classes as source roots, and packages src/main/res with the libraries' res through Debian's aapt into
// the resource apk that Robolectric loads (com/android/tools/test_config.properties on the test class path).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

long newest(File f) {
    if (!f.exists()) return 0L
    f.directory ? ([f.lastModified()] + f.listFiles().collect { newest(it) }).max() : f.lastModified()
}

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { ZipEntry e ->
            def out = new File(dest, e.name)
            if (e.isDirectory()) { out.mkdirs() } else { out.parentFile.mkdirs(); out.bytes = z.getInputStream(e).bytes }
        }
    }
}
def mergeJars = { List<File> jars, File dest ->
    def seen = [] as Set
    new ZipOutputStream(new FileOutputStream(dest)).withCloseable { out ->
        jars.each { jar ->
            new ZipFile(jar).withCloseable { z ->
                z.entries().each { ZipEntry e ->
                    if (!e.isDirectory() && seen.add(e.name)) {
                        out.putNextEntry(new ZipEntry(e.name)); out << z.getInputStream(e).bytes; out.closeEntry()
                    }
                }
            }
        }
    }
}

def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}__${a.artifactId}")
    def classes = new File(dir, 'classes-all.jar')
    if (!classes.exists() || classes.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir)
        def jars = [new File(dir, 'classes.jar')].findAll { it.exists() }
        jars += (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        mergeJars(jars, classes)
    }
    a.file = classes
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    a.artifactHandler = handler
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        libs << [pkg: pkg, res: res, name: dir.name]
    }
}

project.addCompileSourceRoot(new File(base, 'stubs').path)
def rDir = new File(target, 'generated-sources/r')
project.addCompileSourceRoot(rDir.path)

// Library resources, rewritten for API 29's framework-res that Debian's aapt links against.
def resCopies = new File(target, 'aapt/res')
def aapt = new File(target, 'aapt'); aapt.mkdirs()
def apk = new File(aapt, 'resources.ap_')
def inputs = [new File(base, 'src/main/res'), new File(base, 'src/main/assets'), new File(base, 'src/main/AndroidManifest.xml')]
def stamp = inputs.collect { newest(it) }.max()

if (!apk.exists() || apk.lastModified() < stamp || !rDir.exists()) {
    resCopies.deleteDir()
    def dirs = libs.collect { lib ->
        def copy = new File(resCopies, lib.name)
        lib.res.eachFileRecurse { f ->
            if (f.directory) return
            def out = new File(copy, lib.res.toPath().relativize(f.toPath()).toString())
            out.parentFile.mkdirs()
            if (f.name.endsWith('.xml')) {
                def t = f.getText('UTF-8')
                t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                t = t.replaceAll(/\s+android:(clipToOutline|lStar)="[^"]*"/, '')
                t = t.replaceAll(/<item name="android:(clipToOutline|lStar)">[^<]*<\/item>/, '')
                t = t.replaceAll(/<attr name="android:(clipToOutline|lStar)"[^>]*\/>/, '')
                t = t.replace('@android:dimen/system_app_widget_background_radius', '16dp')
                t = t.replace('@android:dimen/system_app_widget_inner_radius', '8dp')
                t = t.replaceAll(/@android:color\/system_[a-z_0-9]+/, '#FF808080')
                out.setText(t, 'UTF-8')
            } else {
                out.bytes = f.bytes
            }
        }
        copy
    }
    rDir.deleteDir(); rDir.mkdirs()
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
               '-M', new File(base, 'src/main/AndroidManifest.xml').path, '-I', project.properties['framework.res'],
               '-S', new File(base, 'src/main/res').path]
    dirs.each { cmd += ['-S', it.path] }
    def assets = new File(base, 'src/main/assets')
    if (assets.directory) cmd += ['-A', assets.path]
    def pkgs = libs.collect { it.pkg }.unique() - ['com.norvilix.nyx']
    cmd += ['--extra-packages', pkgs.join(':'), '-J', rDir.path, '-F', apk.path]
    def proc = cmd.execute()
    def err = new StringBuffer()
    proc.consumeProcessErrorStream(err)
    proc.inputStream.text
    if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)
    // the app's own R is the committed one
    new File(rDir, 'com/norvilix/nyx/R.java').delete()
}

def cfg = new File(target, 'test-config/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
           "android_resource_apk=${apk.path}\n" +
           "android_custom_package=com.norvilix.nyx\n"

// for the start command, which runs the app outside surefire
new File(target, 'classpath.txt').text = project.artifacts.collect { it.file.path }.join(File.pathSeparator)
